package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class or member as internal to the SDK.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface SdkInternal {
}

/*
 * Checks how ZKFactory reads a connect string: the text from the first slash becomes the root
 * path, ending in a slash, or / when there is none, and clients are shared per host list whatever
 * the path.
 */
package kd.bos.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ZKFactoryTest {

    @Test
    public void rootPaths() {
        assertEquals("/", ZKFactory.getZkRootPath(null));
        assertEquals("/", ZKFactory.getZkRootPath("h:1"));
        assertEquals("/a/", ZKFactory.getZkRootPath("h:1/a"));
        assertEquals("/a/b/", ZKFactory.getZkRootPath("h:1,h:2/a/b/"));
    }

    @Test
    public void oneClientAnAddress() {
        assertSame(ZKFactory.getZKClient("127.0.0.1:1/a"), ZKFactory.getZKClient("127.0.0.1:1/b"));
        assertNotSame(ZKFactory.getZKClient("127.0.0.1:1"), ZKFactory.getZKClient("127.0.0.1:2"));
    }
}

/*
 * Contract for saving, deleting and reading config-center data by app and type. Default overloads
 * accept a slash-separated path instead and resolve it to app and type.
 */
package kd.bos.config.client.configcenter;

import java.util.List;
import java.util.Map;

public interface KConfigCenterSourceSave {

    public void init(String url,String cluster);

    public void save(String app,String type, Map<String,Object> datas);

    public default void save(String root,Map<String,Object> datas) {
        // The last two path segments give app and type, and earlier segments are ignored. For
        // example, /prod/x/sales/prop saves to app sales, type prop. A path without a slash throws
        // ArrayIndexOutOfBoundsException.
        String[] tempArray = root.split("/");
        String configAppName = tempArray[tempArray.length-2];
		String configType = tempArray[tempArray.length-1];
		save(configAppName,configType,datas);
    }

    public void delete(String app,String type, Map<String,Object> datas);

    public default void delete(String root,Map<String,Object> datas) {
        String[] tempArray = root.split("/");
        String configAppName = tempArray[tempArray.length-2];
		String configType = tempArray[tempArray.length-1];
		delete(configAppName,configType,datas);
    }


    public Map<String,Object> getData(String app,String type);

    public default Map<String,Object> getData(String root){
        String[] tempArray = root.split("/");
        String configAppName = tempArray[tempArray.length-2];
		String configType = tempArray[tempArray.length-1];
		return getData(configAppName,configType);
    }

    public List<String> getConfigNames();
}

package com.elnelor.data;

/**
 * The app's data folder, under the names its callers use; initDatabase sets them all to the
 * same path, which ends with "/".
 */
public class BaseDB {
	public static String dataDir="",dataPath="",DATA_PATH="",bookPath="",imageDir="";

	static void setDataDir(String dir) {
		dataDir=dataPath=DATA_PATH=bookPath=imageDir=dir;
	}
}

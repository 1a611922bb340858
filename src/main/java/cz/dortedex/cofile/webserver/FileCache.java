/*
 * Keeps byte-array entities keyed by file name in insertion order. The first entry added for a
 * name stays, later adds are ignored, and unknown names return null.
 */
package cz.dortedex.cofile.webserver;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.entity.ByteArrayEntity;

public class FileCache {
	
	Map<String, ByteArrayEntity> fileMap = new LinkedHashMap<String, ByteArrayEntity>();
	
	public ByteArrayEntity getFile(String fileName){
		if(fileMap.containsKey(fileName)) 
			return fileMap.get(fileName);
		else 
			return null;
	}
	
	public void addFile(String fileName, ByteArrayEntity byteArrayFile){
		if(!fileMap.containsKey(fileName)) 
			fileMap.put(fileName, byteArrayFile);
	}
	
}

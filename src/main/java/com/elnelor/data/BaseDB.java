/*
 * A static data-folder path shared by every subclass, plus Store, a Properties file that is read
 * once when built and rewritten whole on every set or save. removeAll and putFields change memory
 * only, so a caller must follow them with set or save for the change to reach disk. putFields and
 * getFields map public instance fields to prefix+name keys by reflection.
 */
package com.elnelor.data;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The app's data folder; initDatabase sets it to a path that ends with "/".
 */
public class BaseDB {
	public static String dataDir="";

	static void setDataDir(String dir) {
		dataDir=dir;
	}

	/**
	 * State the app writes itself (settings, the user record, keys): one key=value file in
	 * java.util.Properties form, UTF-8, written whole on every change. A null path keeps it in
	 * memory only.
	 */
	static class Store extends Properties {
		final String path;

		Store(String path) {
			this.path=path;
			if (path==null) return;
			// A missing file leaves the store empty; the first set or save then writes it.
			try (Reader in=new InputStreamReader(new FileInputStream(path),StandardCharsets.UTF_8)) {
				load(in);
			} catch (IOException e) {
				// no file yet: an empty store
			}
		}

		String get(String key,String def) {
			return getProperty(key,def);
		}

		synchronized void set(String key,String value) {
			// Null becomes "" because a Properties value cannot be null.
			setProperty(key,value==null? "": value);
			save();
		}

		synchronized void save() {
			if (path==null) return;
			try (Writer out=new OutputStreamWriter(new FileOutputStream(path),StandardCharsets.UTF_8)) {
				store(out,null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/** Drops every key that starts with prefix (not yet saved). */
		synchronized void removeAll(String prefix) {
			// The test is a plain startsWith, so prefix "Pay" drops the "Pay/..." keys and the
			// "Pay" marker, and would drop a key such as "Payment" too.
			keySet().removeIf(k -> ((String) k).startsWith(prefix));
		}

		/** Every public String, int and long field of obj as prefix+name (not yet saved). */
		synchronized void putFields(String prefix,Object obj) {
			for (Field f : obj.getClass().getFields()) {
				if (Modifier.isStatic(f.getModifiers())) continue;
				try {
					// Fields of other types, boolean or float for example, are neither stored nor
					// restored.
					if (f.getType()==String.class || f.getType()==int.class || f.getType()==long.class) {
						Object v=f.get(obj);
						setProperty(prefix+f.getName(),v==null? "": v.toString());
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}

		/** Sets the public String, int and long fields of obj that the store holds under prefix+name. */
		void getFields(String prefix,Object obj) {
			for (Field f : obj.getClass().getFields()) {
				String v=getProperty(prefix+f.getName());
				// A missing key leaves the field as it was, so class defaults survive. A
				// non-number for an int or long field is printed and skipped.
				if (v==null || Modifier.isStatic(f.getModifiers())) continue;
				try {
					if (f.getType()==String.class) f.set(obj,v);
					else if (f.getType()==int.class) f.setInt(obj,Integer.parseInt(v));
					else if (f.getType()==long.class) f.setLong(obj,Long.parseLong(v));
				} catch (IllegalAccessException|NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

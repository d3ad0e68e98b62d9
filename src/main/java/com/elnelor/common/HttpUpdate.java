/*
 * Brings a local folder up to date from a web server. checkUpdate, prepare, check or download
 * starts runCheck on a worker thread, which reads the list, works out the due files and their
 * bytes, and reports MSG_READY. start then runs runDownload, which fetches the due files and
 * reports MSG_FINISHED. The busy flag lets one worker run at a time. runDownload works from what
 * the last runCheck set (due, listText, baseUrl, localDir, listFile), so start belongs after a
 * check's MSG_READY.
 */
package com.elnelor.common;

import android.os.Handler;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fetches content files from a web server into a local folder on a worker thread.
 * A list file names one file per line, "path|bytes" (more "|" fields are ignored; lines of two
 * characters or less and "//" lines are skipped). A path is relative to the base URL and the file
 * is stored in the local folder under its last segment.
 * With remoteList the list is fetched from the server: a file is due when the local copy of the
 * list lacks its "path|bytes" or the file is missing, and the list is saved locally once every
 * due file is in. Otherwise the list is a local download list and a file is due when missing.
 * The handler gets MSG_READY after a check, MSG_PERCENT while files come in, and MSG_FINISHED at
 * the end: obj is the number of files fetched, or "" when the server could not be reached.
 */
public class HttpUpdate {
	public static final int MSG_READY=301,MSG_PERCENT=302,MSG_FINISHED=303;

	// files due after the last check
	public int updateCount;
	// bytes of the due files (what start() fetches) and of every file the list names
	public int downloadSize,totalSize;
	// run on the UI thread after a checkUpdate that found files
	public View.OnClickListener startListener;

	String baseUrl,localDir,listFile,listText="";
	final boolean remoteList;
	final Handler handler;
	final List<String[]> due=new ArrayList<String[]>();
	volatile boolean busy;
	volatile int received;

	public HttpUpdate(String baseUrl,String localDir,String listFile,boolean remoteList,Handler handler) {
		this.baseUrl=baseUrl;
		this.localDir=localDir;
		this.listFile=listFile;
		this.remoteList=remoteList;
		this.handler=handler;
	}

	/** Checks the list; MSG_READY follows, and startListener when files are due. */
	public void checkUpdate(int pageNo) {
		begin(baseUrl,localDir,listFile,true);
	}

	/** Checks the list: -1 while another task runs, else 0 and MSG_READY follows. */
	public int prepare(int pageNo) {
		return begin(baseUrl,localDir,listFile,false);
	}

	/** Checks another list: 1 while another task runs, else 0 and MSG_READY follows. */
	public int check(String url,String dir,String list,int startPos) {
		// begin's -1 becomes 1 here, and a started check gives 0.
		return begin(url,dir,list,false)<0? 1: 0;
	}

	/**
	 * Files of the list still missing (a server list counts 1 until checked), -1 while another
	 * task runs. When it is not 0, MSG_READY follows.
	 */
	public int download(String url,String dir,String list,int count) {
		// a book fetched from the checked shelf list joins this device's own shelf, mybook.ini, once
		String own=FileCls.readText(dir+"mybook.ini");
		// The last checked list text is scanned for this list's own line. That line is added to
		// mybook.ini only if its seventh field is filled and no mybook.ini line starts with the
		// same name.
		for (String line : listText.split("\n"))
			if (line.startsWith(list+"|") && !parse(line).get(0)[6].isEmpty() && !("\n"+own).contains("\n"+list+"|"))
				FileCls.writeFile(dir+"mybook.ini",own+line.trim()+"\r\n");
		// A server list can't be judged without fetching it, so it counts as 1 and starts a check
		// unless another task runs.
		int missing=remoteList? 1: dueOf(parse(FileCls.readText(dir+FileCls.getFileName(list))),dir,null).size();
		// With nothing missing, no check starts and no MSG_READY comes.
		if (missing>0 && begin(url,dir,list,false)<0) return -1;
		return missing;
	}

	/** Fetches the due files on a worker thread; MSG_FINISHED follows. */
	public void start() {
		if (busy) return;
		busy=true;
		new Thread(this::runDownload).start();
	}

	/** 0..100 of the due bytes fetched. */
	public int getPercent() {
		// The long product keeps large byte counts from overflowing: 500 of 2000 gives 25, and
		// more than expected stays at 100.
		return downloadSize<=0? 0: (int) Math.min(100,received*100L/downloadSize);
	}

	int begin(String url,String dir,String list,boolean withListener) {
		// busy is set before the worker starts, so a second call made at once is refused.
		if (busy) return -1;
		busy=true;
		baseUrl=url;
		localDir=dir;
		listFile=list;
		new Thread(() -> runCheck(withListener)).start();
		return 0;
	}

	/** Lines of a list text without comments and short lines, split on "|" into 10 fields. */
	public static List<String[]> parse(String text) {
		List<String[]> list=new ArrayList<String[]>();
		for (String line : text.split("\n")) {
			line=line.trim();
			// Each kept line is split into 10 fields, so f[0] is the path and f[1] the byte count.
			if (line.length()>2 && !line.startsWith("//")) list.add(StrCls.splitPadded(line,"|",10));
		}
		return list;
	}

	/** Entries whose file is missing from dir or, with known (the local list's "path|bytes"), not known. */
	static List<String[]> dueOf(List<String[]> entries,String dir,Set<String> known) {
		List<String[]> list=new ArrayList<String[]>();
		for (String[] f : entries)
			if (!FileCls.fileExists(dir+FileCls.getFileName(f[0])) || known!=null && !known.contains(f[0]+"|"+f[1])) list.add(f);
		return list;
	}

	void runCheck(boolean withListener) {
		try {
			String text=remoteList? new String(fetch(url(listFile),null),StandardCharsets.UTF_8): FileCls.readText(localPath(listFile));
			Set<String> known=null;
			if (remoteList) {
				known=new HashSet<String>();
				// known is built from the saved local copy of the list before anything overwrites
				// it.
				for (String[] f : parse(FileCls.readText(localPath(listFile)))) known.add(f[0]+"|"+f[1]);
			}
			List<String[]> entries=parse(text),found=dueOf(entries,localDir,known);
			int bytes=0,total=0;
			// total counts every entry of the list, and sizes that don't parse count 0.
			for (String[] f : entries) total+=StrCls.toInt(f[1],0);
			for (String[] f : found) {
				// a list written without sizes: ask the server
				if (StrCls.toInt(f[1],0)<=0) {
					// HEAD gives the content length, which is added to total as well, since the
					// entry first counted 0.
					f[1]=String.valueOf(headSize(url(f[0])));
					total+=StrCls.toInt(f[1],0);
				}
				bytes+=StrCls.toInt(f[1],0);
			}
			due.clear();
			due.addAll(found);
			listText=text;
			// With nothing due, the server list is saved now. Otherwise it is saved only after
			// every due file is in, so a broken download is redone at the next check.
			if (remoteList && found.isEmpty()) FileCls.writeFile(localPath(listFile),text);
			updateCount=found.size();
			downloadSize=bytes;
			totalSize=total;
			received=0;
			// busy is cleared before MSG_READY, so the handler may start the download straight
			// away.
			busy=false;
			send(MSG_READY,"");
			// The listener is posted to the handler's thread, as it is meant to run on the UI
			// thread.
			if (withListener && updateCount>0 && startListener!=null) handler.post(() -> startListener.onClick(null));
		} catch (IOException e) {
			updateCount=0;
			busy=false;
			send(MSG_FINISHED,"");
		}
	}

	void runDownload() {
		int count=due.size();
		try {
			received=0;
			for (String[] f : due) fetch(url(f[0]),localPath(f[0]));
			if (remoteList) FileCls.writeFile(localPath(listFile),listText);
			due.clear();
			updateCount=0;
			busy=false;
			send(MSG_FINISHED,String.valueOf(count));
		} catch (IOException e) {
			// due stays filled on failure, so a later start fetches every due file again, the ones
			// already in as well.
			busy=false;
			send(MSG_FINISHED,"");
		}
	}

	String url(String path) {
		return baseUrl+(path.startsWith("/")? "": "/")+path;
	}

	String localPath(String path) {
		// Only the last segment is kept, so list paths in different folders with the same file
		// name share one local file.
		return localDir+FileCls.getFileName(path);
	}

	void send(int what,String obj) {
		handler.obtainMessage(what,obj).sendToTarget();
	}

	HttpURLConnection open(String url,String method) throws IOException {
		HttpURLConnection conn=(HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		// Any status but 200 becomes an IOException, which ends the check or download with
		// MSG_FINISHED and "".
		if (conn.getResponseCode()!=HttpURLConnection.HTTP_OK) throw new IOException(url+": HTTP "+conn.getResponseCode());
		return conn;
	}

	int headSize(String url) throws IOException {
		HttpURLConnection conn=open(url,"HEAD");
		int size=conn.getContentLength();
		conn.disconnect();
		return size;
	}

	/** The body of url: into path (through a ".part" file, counting progress), or returned when path is null. */
	byte[] fetch(String url,String path) throws IOException {
		HttpURLConnection conn=open(url,"GET");
		// Writing to a .part file and renaming it at the end keeps a half-fetched file from
		// counting as present in dueOf.
		File part=path==null? null: new File(path+".part");
		if (part!=null) part.getParentFile().mkdirs();
		try (InputStream in=conn.getInputStream();
			 OutputStream out=part==null? new java.io.ByteArrayOutputStream(): new FileOutputStream(part)) {
			byte[] buf=new byte[16384];
			int n,percent=getPercent();
			while ((n=in.read(buf))>0) {
				out.write(buf,0,n);
				if (part==null) continue;
				received+=n;
				// A message goes out only when the whole percent changes, so one download sends
				// about 100 at most.
				if (getPercent()!=percent) send(MSG_PERCENT,"");
				percent=getPercent();
			}
			if (part==null) return ((java.io.ByteArrayOutputStream) out).toByteArray();
		} finally {
			conn.disconnect();
		}
		if (!part.renameTo(new File(path))) throw new IOException("cannot write "+path);
		return null;
	}
}

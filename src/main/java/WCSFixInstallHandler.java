/*
 * An Eclipse Update Manager install handler that, once the feature is installed, takes its one
 * non-plugin archive and unpacks it into the feature directory and into a temp folder there. It
 * then extracts studio.jar into an Installer directory next to the install site and launches an
 * external Java installer from it. The other lifecycle callbacks mostly append a header and one
 * line to a log file in the site directory. A static PrintWriter is shared: each callback opens it
 * through initializeWriters, writes through logCons and closes it, so initializeWriters must run
 * before any logging in a callback. The zip helpers reject entries that would land outside their
 * target directory, and executeCommand drains the child process's output streams.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.update.core.BaseInstallHandler;
import org.eclipse.update.core.ContentReference;
import org.eclipse.update.core.IFeatureContentConsumer;
import org.eclipse.update.core.IFeatureContentProvider;
import org.eclipse.update.core.INonPluginEntry;
import org.eclipse.update.core.JarContentReference;

public class WCSFixInstallHandler extends BaseInstallHandler{	
	
	//create log file
	private String logFileName="wcs-toolkit-install.log";
	/**
	 * Shared by every instance and by StdErrThread; each initializeWriters call replaces it, and
	 * most callbacks close it before returning.
	 */
	private static PrintWriter writeToLogFile;
	private static String gSep = File.separator;
	private String featurePath = "";
	/**
	 * The date text is fixed when the handler is constructed, while the time printed beside it is
	 * read from the clock on each initializeWriters call.
	 */
	private DateFormat fmt=DateFormat.getDateInstance(DateFormat.FULL);
	private Date date = new Date();
	private String formattedDate = fmt.format(date);
	/**
	 * Size of the buffers wrapped around the streams in unzipEntry.
	 */
	private static 	int gBufferSize	= 8192;//8kb

	
	//method that initializes the writers
	public void initializeWriters(IFeatureContentConsumer consumer){

		//get the install site path
		String eclipseDirPath = consumer.getFeature().getSite().getURL().getPath();
		// Set here for completeInstall to use later. It is the site path plus "features" and the
		// feature's versioned identifier, which is the directory the feature's files are unpacked
		// into.
		featurePath = eclipseDirPath+"features"+gSep+consumer.getFeature().getVersionedIdentifier().toString();

		try{
			// The true flag opens the file in append mode, so every callback adds its own block to
			// the same log instead of overwriting it.
			writeToLogFile = new PrintWriter(new BufferedWriter (new FileWriter(eclipseDirPath + gSep + logFileName, true)));
			//format date time
			String seconds;
			// Pads the seconds to two digits, so 5 is written as "05".
			if(Calendar.getInstance().get(Calendar.SECOND) < 10)
				seconds = "0"+Calendar.getInstance().get(Calendar.SECOND);
			else
				seconds = Integer.toString(Calendar.getInstance().get(Calendar.SECOND));
			//write to the log file
			writeToLogFile.println("---------------------------------------------------------------");
			writeToLogFile.println("Date:    "+ formattedDate + " "+Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + ":"+Calendar.getInstance().get(Calendar.MINUTE) + ":"+seconds);
			writeToLogFile.println("OS/Arch: "+ getOSName() + " / "+ getOSArch());
			writeToLogFile.println("Feature: " + super.feature.getVersionedIdentifier());
			writeToLogFile.println("---------------------------------------------------------------");
		}catch(IOException ioe){
			// On failure the log falls back to an in-memory writer, so later logCons calls still
			// have a writer and do not hit null.
			writeToLogFile = new PrintWriter(new StringWriter());
			logCons("initializeWriters","IOException occured");
		}
	}
	
	/*This method writes an action and its message to the log file*/
	private void logCons(String action, String message){
		// Assumes initializeWriters has already set writeToLogFile in this callback.
		writeToLogFile.println(action + "(): "+ message);
	}	
	
	/**
	 * Returns without logging when the feature has no non-plugin entries. Otherwise it requires
	 * exactly one entry with exactly one local archive reference, and it reports each failed check
	 * as a CoreException with an ERROR status.
	 */
	public void completeInstall(IFeatureContentConsumer consumer) throws CoreException {

		//make sure there is a non-plugin entry
		if (super.nonPluginEntries.length == 0)
		  return;
		  
		//start logging
		initializeWriters(consumer);  
		// Logging starts only after the early return, so a feature without non-plugin entries
		// leaves nothing in the log.
		logCons("completeInstall","Feature install directory: " + featurePath);

		//should really only be one
		if (super.nonPluginEntries.length != 1) 
		{
		    logCons("completeInstall","Expecting exactly one non-plugin entry");
			IStatus status = new Status(IStatus.ERROR, "update", 0, "Expecting exactly one non-plugin entry", null);
			throw new CoreException(status);
		}

		//OK cool, grab the entry
		INonPluginEntry entry = super.nonPluginEntries[0];
		logCons("completeInstall","handling non-plugin entry: " + entry.getIdentifier());
		// The content provider resolves the entry into archive references; monitor is the progress
		// monitor held by the base handler.
		IFeatureContentProvider provider = super.feature.getFeatureContentProvider();
		
		//download the file
		ContentReference[] contentReferences = provider.getNonPluginEntryArchiveReferences(entry, super.monitor);

		//again, only expecting one
		if (contentReferences.length != 1) 
		{
		    logCons("completeInstall","contentReferences != 1"); 
			IStatus status = new Status(IStatus.ERROR, "update", 0,  "Expecting exactly one content reference for non-plugin entry: " + entry.getIdentifier(), null);
			throw new CoreException(status);
		}
        
		//we want it as a file name
		if (! contentReferences[0].isLocalReference()) 
		{ 
			logCons("completeInstall","contentReference not a file");
			IStatus status = new Status(IStatus.ERROR, "update", 0,"Expecting file based content reference for non-plugin entry: " + entry.getIdentifier(), null);
			throw new CoreException(status);
		}

		//great, get the filename 
		File entryFile;
		try 
		{
			entryFile = contentReferences[0].asFile();
		} 
		catch (IOException e) 
		{
			logCons("completeInstall","IOException opening contentReference");
			IStatus status = new Status(IStatus.ERROR, "update", 0,"IOException opening contentReference for non-plugin entry: " + entry.getIdentifier(), e);
			throw new CoreException(status);
		}
		logCons("completeInstall","file exists?: " + entryFile.exists()); //this MUST be true
        JarContentReference jarRef = new JarContentReference("", entryFile);
		JarContentReference.ContentSelector selector = new JarContentReference.ContentSelector();
		
		try 
		{
			// peek lists the archive's entries, and each entry is then unpacked into the feature
			// directory one by one.
			ContentReference[] destEntries = jarRef.peek(selector, super.monitor);
			File destPath = new File(featurePath);
			File PQFix = null;
			for (int k=0; k < destEntries.length; k++){     
				logCons("completeInstall","Extract "+ destEntries[k].getIdentifier() +" to " + destPath.getAbsolutePath());
				ContentReference unzippedContent = jarRef.unpack(destPath, destEntries[k].getIdentifier(), selector, super.monitor);
				logCons("completeInstall", "unzippedContent = "+unzippedContent.toString());
				File aFile = new File(unzippedContent.toString());
				// Records an extracted file only when it exists on disk and its name ends in
				// ".jar".
				if (aFile.exists() && unzippedContent.toString().endsWith(".jar")){
					PQFix = aFile;
				}
			}
			
			
			//Create a Folder name temp
			String appendValue = gSep + "temp"; 
			File unpackDir = new File(destPath.getAbsolutePath() + appendValue);
			// The return value of mkdir is not checked, so a temp directory that already exists is
			// simply reused.
			unpackDir.mkdir();
			// Extracts the whole archive a second time into temp, which is where studio.jar is
			// read from below.
			unzipDataEntry(entryFile, unpackDir.getAbsolutePath());
			String eclipseDirPath = consumer.getFeature().getSite().getURL().getPath();
			String javapath = eclipseDirPath+gSep+"jre"+gSep+"bin"+gSep+"jar ";
			File javaexe = new File(javapath);
			File wsad = new File (eclipseDirPath);
			String tmppath = wsad.getAbsolutePath();
			// Drops the last 8 characters of the site's absolute path to reach its parent
			// directory; for example, "C:\WSAD\eclipse" becomes "C:\WSAD", because "\eclipse" is 8
			// characters long.
			String wsadpath = tmppath.substring(0,tmppath.length()-8);
			//unzip studio.jar into the Installer folder
			File studiozip = new File(destPath.getAbsolutePath() + gSep + "temp"+gSep+"studio.jar");
			File dstdir = new File(wsadpath+gSep+"Installer");
			// Throws FileNotFoundException when temp holds no studio.jar; the catch below turns
			// that into a CoreException.
			unzip(studiozip, dstdir);
			//end unzip
			
			javapath = eclipseDirPath+gSep+"jre"+gSep+"bin"+gSep+"java ";
			javaexe = new File(javapath);
			wsadpath = wsadpath.replace('\\', '/');
			
			logCons("Installer Path: ", wsadpath);
			// The classpath lists five jars from the Installer directory, joined with ';', and the
			// command ends with the program argument "run".
			String cmd = (new StringBuffer())
			.append(javaexe.getAbsolutePath())
			.append("-DprodHelper=com.ibm.commerce.install.update.WCProductDetectHelper ")
			.append(" -Dswing.defaultlaf=com.sun.java.swing.plaf.windows.WindowsLookAndFeel ")
			.append("-Xmx256m ")
			.append("-cp \"")
			.append(wsadpath).append(gSep).append("Installer").append(gSep)
			.append("lib").append(gSep).append("wcsdepcheck.jar;")
			.append(wsadpath).append(gSep).append("Installer").append(gSep)
			.append("lib").append(gSep).append("efixtest.jar;")
			.append(wsadpath).append(gSep).append("Installer").append(gSep)
			.append("installer.jar;")
			.append(wsadpath).append(gSep).append("Installer").append(gSep)
			.append("lib").append(gSep).append("extfile.jar;")
			.append(wsadpath).append(gSep).append("Installer").append(gSep)
			.append("lib").append(gSep).append("jtopen.jar\"")
			.append(" run").toString();
			// Every backslash in the command, including those in the java path and the classpath,
			// becomes a forward slash.
			cmd = cmd.replace('\\','/');
			logCons("Lunch Installer ", "Ready to execute: "+cmd); 
			// Runs with logging off, so the installer's output is read but not written, and this
			// call blocks until the installer exits.
			executeCommand(cmd);

		} 
		catch (IOException e) 
		{  
			logCons("completeInstall","IOException peeking and unpackaging contentReference");   
			// The IOException is attached as the cause, so its stack trace travels with the
			// CoreException.
			IStatus status = new Status(IStatus.ERROR, "update", 0,"IOException peeking and unpackaging contentReference for non-plugin entry: " + entry.getIdentifier(), e);
			throw new CoreException(status);
		}

		writeToLogFile.println();
		// Reached only when no exception was thrown above.
		writeToLogFile.close();

	}

	/**
	 * Deletes fixpack.jar from the feature's directory, if present, and logs whether the delete
	 * succeeded.
	 */
	public void completeConfigure() throws CoreException {	

		//delete fixpack.jar if it exists
		File wcsfixfile=new File(super.feature.getURL().getPath()+gSep+"fixpack.jar");

		//initialize the writers
		initializeWriters(super.feature.getFeatureContentConsumer());
		logCons("completeConfigure","wcsfixfile = "+wcsfixfile.getAbsolutePath());
		if (wcsfixfile.exists())
			logCons("completeConfigure","wsdd5.0.jar file deleted = "+wcsfixfile.delete());
		else{
			logCons("completeConfigure","wsdd5.0.jar file missing");
		}

		writeToLogFile.println();
		writeToLogFile.close();
	}

	public void completeUninstall() throws CoreException {
		// The base class runs first, then this handler opens its log.
		super.completeUninstall();

		////start logging
		initializeWriters(super.feature.getFeatureContentConsumer());

		logCons("completeUninstall","delete nonplugin data??"); 
		logCons("completeUninstall","Ready to execute: java -jar E:\\test\\_uninst\\uninstall.jar"); 
		// The single-argument overload turns logging off, so the uninstaller's output is drained
		// but not kept.
		executeCommand("javaw -jar E:\\test\\_uninst\\uninstall.jar");			

		writeToLogFile.println();
		writeToLogFile.close();
	}

	public void completeUnconfigure() throws CoreException {
		super.completeUnconfigure();

		//start logging
		initializeWriters(super.feature.getFeatureContentConsumer());
		logCons("completeUnconfigure","");
		writeToLogFile.println();
		writeToLogFile.close();
	}

	public void configureCompleted(boolean success) throws CoreException {
		super.configureCompleted(success);
		//start logging
		initializeWriters(super.feature.getFeatureContentConsumer());
		logCons("configureCompleted", "");
		writeToLogFile.println();
		writeToLogFile.close();
	}

	public void configureInitiated() throws CoreException {
		super.configureInitiated();
		//start logging
		initializeWriters(super.feature.getFeatureContentConsumer());
		logCons("configureInitiated", "");
		writeToLogFile.println();
		writeToLogFile.close();
	}

	/**
	 * Unlike the other callbacks, this one does not call initializeWriters; it writes to whatever
	 * writer the previous call left in writeToLogFile.
	 */
	public void installCompleted(boolean success) throws CoreException {
		super.installCompleted(success);
		logCons("installCompleted", "");
		writeToLogFile.println();
		writeToLogFile.close();
	}

	public void unconfigureCompleted(boolean success) throws CoreException {
		super.unconfigureCompleted(success);
		//start logging
		initializeWriters(super.feature.getFeatureContentConsumer());
		logCons("unconfigureCompleted", "");
		writeToLogFile.println();
		writeToLogFile.close();
	}

	public void unconfigureInitiated() throws CoreException {
		super.unconfigureInitiated();
		//start logging
		initializeWriters(super.feature.getFeatureContentConsumer());
		logCons("unconfigureInitiated", "");
		writeToLogFile.println();
		writeToLogFile.close();
	}

	public void uninstallCompleted(boolean success) throws CoreException {
		super.uninstallCompleted(success);
		//start logging
		initializeWriters(super.feature.getFeatureContentConsumer());
		logCons("uninstallCompleted", "");
		writeToLogFile.println();
		writeToLogFile.close();
	}

	public void uninstallInitiated() throws CoreException {
		super.uninstallInitiated();
		//start logging
		initializeWriters(super.feature.getFeatureContentConsumer());
		logCons("uninstallInitiated", "");
		writeToLogFile.println();
		writeToLogFile.close();
	}
	///////
	//system properties
	///////
	private static String gOSName=null;
	/**
	 * The result is cached in a static field, so the system property is read and mapped only once
	 * per class load. Names starting with "win" map to "win32", for example "Windows XP"; a name
	 * that matches no branch, such as "Mac OS X", is returned unchanged.
	 */
	public String getOSName(){
		if (gOSName != null){
		  return gOSName;
		}

		String osName = System.getProperty("os.name");
		String osNameLower = osName.toLowerCase();

		if(osNameLower.startsWith("win")){
			osName = "win32";
		}else if(osNameLower.startsWith("linux")){
			osName = "linux";
		}else if(osNameLower.equals("qnx")){
			osName = "qnx";
		}else if(osNameLower.equals("sunos")){
			osName = "solaris";
		}else if(osNameLower.equals("solaris")){
			osName = "solaris";
		}

		gOSName = osName;
		return osName;
	}

	private static String gOSArch=null;
	/**
	 * Cached the same way as getOSName. The only branch maps "x86" to itself, so other values such
	 * as "amd64" pass through as they are.
	 */
	public String getOSArch(){
		if (gOSArch != null){
		  return gOSArch;
		}

		String osArch = System.getProperty("os.arch");
		String osArchLower = osArch.toLowerCase();

		if(osArchLower.equals("x86")){
			osArch = "x86";
		}

		gOSArch = osArch;
		return osArch;
	}
	
	/**
	 * Returns the process exit code, or 0 if starting or waiting on the process throws. When log
	 * is true, the command and the child's output are written to the log.
	 */
	public int executeCommand( String command,boolean log)
	{
	  
      if (log) writeToLogFile.println(command); 
      int result=0;
      try
		{
	      Runtime runtime = Runtime.getRuntime();
	      Process p = runtime.exec( command );
		
		  //StdErrThread handles forwarding stderr from subprocess to the log file
	      StdErrThread stdErrThread = new StdErrThread( this, p.getErrorStream(),log );
		  stdErrThread.start();
		
		  //handle forwarding stdout from subprocess to the log file
	      InputStream in = p.getInputStream();
	      // Reads one byte at a time and casts each to char, so only single-byte text comes out
	      // correctly in the log.
	      for( int c = in.read(); c != -1; c = in.read() ) {
	         if (log) writeToLogFile.print( (char) c );
          } 
	      // waitFor is called after stdout reaches end of stream, so the child has already closed
	      // its output by the time this waits.
	      result= p.waitFor();
		}    
	  catch (Exception e)
		{
          logCons("calling executeCommand:","Exception while executing "+command);
          // The stack trace goes to the log even when logging is off for the command's output.
          e.printStackTrace(writeToLogFile);		
		}
      return result;
    }
    /**
     * Drains the child's stderr until end of stream and copies it to the shared static log writer
     * only when _log is set.
     */
    public final static class StdErrThread extends Thread
    {
      InputStream _err;
      boolean     _log;
      private final WCSFixInstallHandler handler;
      public StdErrThread( WCSFixInstallHandler handler, InputStream err,boolean log) {
        this.handler = handler;
        _err = err;
        _log = log;
      }
      public void run() {
        try {
		  for( int c = _err.read(); c != -1; c = _err.read() ) {
            if (_log) writeToLogFile.print( (char) c );
          }
        } catch ( Exception e ) {
          e.printStackTrace(writeToLogFile);
        }
      }
    }

    /**
     * Logging is off, but both output streams are still read to the end, which keeps the child
     * from blocking on a full pipe.
     */
    public void executeCommand( String command) {
      executeCommand(command,false);
    }
    
/**
   * Unzips the zip file stored in the path provided, skipping
   * META-INF/MANIFEST.MF.
   *
   * @param zipFileName The complete path to the file storing the
   * zip file.
   * @param dstDir Destination directory where the unjarred files
   * will be placed. For example, c:\temp\testjar. If it does not exist,
   * directories under dstDir will be created if the call has
   * correct privileges.
   * @throws IOException Thrown when errors are encountered
   * trying to open/read/extract/write to the jar file.
   */
  public void unzip(File zipFileName, File dstDir)
   throws IOException {
    ZipFile zipFile = null;

    if (zipFileName == null) {
     
      // A null argument is reported on standard output, not in the log, and returns without
      // throwing.
      System.out.println("unzip: The file name is null");
      return;
    }

    if (zipFileName.exists())
      zipFile = new ZipFile(zipFileName);
    else
      throw new FileNotFoundException("unzip: " + zipFileName + " is missing");

    Enumeration enumeration = zipFile.entries();

    while (enumeration.hasMoreElements()) {
      ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
      String zipEntryName = zipEntry.getName();

      if (!zipEntry.isDirectory()) {
    	  // Entry names inside a zip always use '/', so this exact match skips the manifest.
    	  if(zipEntry.getName().equals("META-INF/MANIFEST.MF")){
    		  continue;
    	  }
        // Extract a file from the zip file.
        String entryPath = getOSPathSep(dstDir.getPath() + gSep + zipEntryName);
        if (!isInsideDir(dstDir, new File(entryPath))) {
          // An entry such as "../x.txt" resolves above dstDir and stops the whole extraction with
          // an IOException; files already extracted stay in place.
          throw new IOException("Zip entry is outside of the target directory: " + zipEntryName);
        }
        unzipEntry(zipFile, zipEntry, entryPath);
      } 
    }

    // Reached only when every entry has been extracted.
    zipFile.close();
  }

  /**
   * Extracts a single zip entry from a zip file to the given file path.
   *
   * @throws IOException
   */
  public void unzipEntry(ZipFile zipFile, ZipEntry zipEntry,String fileNameWithPath) throws IOException {
    fileNameWithPath = getOSPathSep(fileNameWithPath);

    File file = new File(fileNameWithPath);
    file.getParentFile().mkdirs(); 

    // Open stream to read.
    InputStream inputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry), gBufferSize);
    OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file), gBufferSize);

    // Copy the entry contents.
    byte[] buffer = new byte[10000];
    // read returns -1 at end of stream, which ends the copy loop; an empty entry produces an empty
    // file.
    int len = inputStream.read(buffer);
   


    while (len != -1) {
      outputStream.write(buffer, 0, len);
      len = inputStream.read(buffer);
    }

    inputStream.close();
    outputStream.close();
  }

  /**
   * Helper method that replaces all backslashes (\) or forwards slashes (/)
   * with the platform file separator.
   */
  static private String getOSPathSep(String path) {
    // With '\' as the separator, "lib/x.jar" becomes "lib\x.jar"; with '/', backslashes are turned
    // into '/'.
    path = path.replace('\\', gSep.charAt(0));
    path = path.replace('/', gSep.charAt(0));
    return path;
  }

  /**
   * Returns true if the given file lies within the given directory.
   */
  private static boolean isInsideDir(File dir, File file) throws IOException {
    // Both paths are canonicalized, so ".." segments and symbolic links are resolved before
    // comparing.
    String base = dir.getCanonicalPath();
    if (!base.endsWith(gSep)) {
      // The trailing separator keeps a sibling from matching; for example, "/a/temp2/f" does not
      // start with "/a/temp/", so it is not treated as inside "/a/temp".
      base = base + gSep;
    }
    return file.getCanonicalPath().startsWith(base);
  }
  
  /**
   * Unlike unzip, this extracts every file entry, including the manifest, and throws nothing: any
   * exception, including one from a missing archive, ends the extraction and is only logged.
   */
  public void unzipDataEntry( File zipFileName, String dstDir)  {
	    
	    ZipFile zipFile = null;
	   
	   

	    if (zipFileName == null) {
	     logCons("unzip","The file name is null");
	      return;
	    }
       try{
	    if (zipFileName.exists())
	      zipFile = new ZipFile(zipFileName);

	    Enumeration enumeration = zipFile.entries();
	  

	    while (enumeration.hasMoreElements()) {
	      ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
	      

	      if (!zipEntry.isDirectory()) {
	    	String name =zipEntry.getName();
	    	// Unlike unzip, the entry name is not converted to the platform separator before it is
	    	// checked and written.
	    	String fileNameWithPath = dstDir + gSep + name;
	    	 logCons("unzipDataEntry: ", "unzipping file: " + name + "     to     " + fileNameWithPath);
		     InputStream inputStream = zipFile.getInputStream(zipEntry);
			  
			  
			  File file = new File(fileNameWithPath);
			  // Closes the entry stream before throwing; the catch below then logs the rejected
			  // entry and ends the extraction.
			  if (!isInsideDir(new File(dstDir), file)) {
			    inputStream.close();
			    throw new IOException("Zip entry is outside of the target directory: " + name);
			  }
			  // Parent directories are created for each file because the directory entries
			  // themselves are skipped.
			  file.getParentFile().mkdirs();
			  FileOutputStream outputStream = new FileOutputStream(file);
			  

			  // Copy the entry contents.
			  byte[] buffer = new byte[10000];
			  int len = inputStream.read(buffer);
			 


			  while (len != -1) {
			    outputStream.write(buffer, 0, len);
			    len = inputStream.read(buffer);
			  }
	          
			  inputStream.close();
			  outputStream.close();
	      } 
	      
	    }
	    

	    zipFile.close();
	   
       }catch(Exception e){
    	   logCons("unzipDataEntry:", "IOException occured");
       }
  }

}

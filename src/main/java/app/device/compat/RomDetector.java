/*
 * Detects an MIUI ROM by running the getprop binary, parsing its output into a property map and
 * checking two MIUI version properties. isMiuiRom computes the answer on first call and caches it
 * in romChecked and miuiRom, so later calls on the instance from getInstance reuse that result.
 * The getprop read is wrapped in StrictModeManager allow and restore calls so it can run on the
 * main thread.
 */
package app.device.compat;

import com.solmetro.gt.ndkproxy.util.GTLog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton util class to detect custom ROM user
 * 
 *
 */
public class RomDetector{
	
	private static RomDetector instance;
 
	private boolean romChecked;
	private boolean miuiRom;
	
	private RomDetector(){
		romChecked = false;
		miuiRom = false;
	}
 
	/**
	 * A close failure is logged and ends the loop. Callers here pass one stream per call, so each
	 * stream still gets its own close attempt.
	 */
	private void closeAll(String streamName, Closeable...streams){
		if(streams ==null){
			return;
		}
		
		try {
			for(Closeable stream : streams){
				if(stream !=null)
					stream.close();
			}
		} 
		catch (Exception e) {
			GTLog.DBGPRINTF(13, "cannot close " + streamName + e.toString() + "\n");
		}
	}	
	
	private boolean detectMiuiRom(){
		final Map<String, String> systemProperties = readSystemProperties();		
		boolean res = false;
		// A property counts only when it is present and non-empty, and either of the two keys is
		// enough.
		String prop = systemProperties.get("ro.miui.ui.version.code");
		if(prop!=null && !prop.equals("")){
			GTLog.DBGPRINTF(14, "OSCheckUtils:isMiuiROM  ro.miui.ui.version.code returned = " + prop + "\n");
			res = true;
		}
		prop = systemProperties.get("ro.miui.ui.version.name");
		if(prop!=null && !prop.equals("")){
			GTLog.DBGPRINTF(14, "OSCheckUtils:isMiuiROM  ro.miui.ui.version.name returned = " + prop + "\n");
			res = true;
		}
		
		return res;
	}

	public static RomDetector getInstance(){
        if(instance==null){
            instance=new RomDetector();
        }
        return instance;
    }	

	@SuppressWarnings("unused")//compilation warnings 
	public Map<String, String> readSystemProperties() {
		Runtime runtime = Runtime.getRuntime();
		Process pr = null;
		final Map<String, String> properties = new HashMap<String, String>();
		boolean error = false;
	 
		// Matches getprop lines such as "[ro.miui.ui.version.code]: [9]", capturing the key and
		// the value. A line with an empty value "[]" fails .+ and is left out of the map.
		final Pattern propPattern = Pattern.compile("\\[(.+)\\]: \\[(.+)\\]");
		BufferedReader buffReader = null;
		try {
			

	        // Lets the getprop read pass StrictMode on the main thread; restored in finally.
	        StrictModeManager.getInstance().allowDiskReads();
			pr = runtime.exec("/system/bin/getprop");
			
			buffReader = new BufferedReader(new InputStreamReader(pr.getInputStream()));	        			
	        
	        String line;
	        while ((line = buffReader.readLine()) != null) {
	        	final Matcher m = propPattern.matcher(line);
	        	if(m.find()){
	        		final MatchResult mr = m.toMatchResult();
	        		properties.put(mr.group(1), mr.group(2));
	        	}
	        }
	        buffReader.close();
	        pr.waitFor();
	        error = false;	        
	 
	    } catch (IOException e) {
	    	GTLog.DBGPRINTF(13, "Error accessing getprop, continue with detection" + e.toString() + "\n");
	    } 
	    catch (InterruptedException e) {
	    	GTLog.DBGPRINTF(13, "Error waiting for runtime proc to exit." + e.toString() + "\n");
	    }
	    finally {
	        // Restoring the policy in finally keeps StrictMode relaxed only for this read,
	        // whichever exception occurs.
	        StrictModeManager.getInstance().restoreThreadPolicy();
	        closeAll("BufferedReader",buffReader);
	        if (pr!=null) {	        	
		    	closeAll("InputStream", pr.getInputStream());
		    	closeAll("OutputStream", pr.getOutputStream());
		    	closeAll("ErrorStream", pr.getErrorStream());
	        }
	        if (pr != null && error) {
	            pr.destroy();
	        }
	    }
	 
		// After an IOException the map holds whatever lines were parsed before the failure,
		// possibly none. detectMiuiRom then treats any missing key as not MIUI.
		return properties;
	}
	
	public boolean isMiuiRom(){
		if(!romChecked){
			miuiRom = detectMiuiRom();
			romChecked = true;
		}
		return miuiRom;
	}
}

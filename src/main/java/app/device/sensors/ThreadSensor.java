/*
 * Samples the threads of the current process by reading each /proc/<pid>/task/<tid>/stat file,
 * parsing selected fields into one map per thread and reporting them as an analytics event.
 * collect builds a fresh pendingThreads map and a concatenated raw dump, and promotes the map to
 * threads only when the dump is non-empty and differs from the previous one; otherwise
 * pendingThreads is emptied. report runs under the same lock and sends threads only while
 * pendingThreads is non-empty, so an event goes out after a collect that saw a changed dump. A
 * single instance is created on the first getInstance call.
 */
package app.device.sensors;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import logging.Logger;

class ThreadSensor extends ContextSensor {

	private static ThreadSensor 					instance;
	/**
	 * Raw dump of the last accepted reading; collect compares each new dump with it to decide
	 * whether threads is replaced.
	 */
	private String 									lastThreadDump;
	private String 									threadDump;

	//the threads last read
	private HashMap<String, HashMap<String,Object>> threads;

	//the threads in between a reading
	private HashMap<String, HashMap<String,Object>> pendingThreads;

	/**
	 * Both dumps start empty, so the first non-empty reading always counts as changed.
	 */
	private ThreadSensor() {
		this.type = SensorType.THREADS_SENSOR.getId();
		this.lastThreadDump 		= "";
		this.threadDump 			= "";
		this.threads 				= new HashMap<String, HashMap<String,Object>>();
		this.pendingThreads = new HashMap<String, HashMap<String,Object>>();
	}


	static ThreadSensor getInstance() {
		if (instance == null)
			instance = new ThreadSensor();
		return instance;
	}


	@Override
	public void collect() {
		Logger.trace(new Throwable(),"DCTH","");
		
	    super.collect();
		synchronized(this){
			File 		threadDir;
			String 		threadDirPath;
			File 		lwpDir;
			File[]  	lwpList;
			String 		lwpDirPath;
			String 		threadDumpEntry;
			BufferedReader buffered = null;
			
			// Reset before each reading so the dump and map hold only this pass's threads, while
			// threads keeps the previous result until the comparison at the end.
			threadDump 			= "";
			this.pendingThreads  	= new HashMap<String, HashMap<String,Object>>();

			// Each entry under /proc/<pid>/task is one thread of this process, named by its thread
			// id, and each holds a stat file.
			threadDirPath = "/proc" + File.separator + android.os.Process.myPid() + "/task";
			threadDir = new File(threadDirPath);

			for (File task : threadDir.listFiles()) {
				lwpDirPath = threadDirPath + File.separator + task.getName();
				lwpDir = new File(lwpDirPath);
				lwpList = lwpDir.listFiles();

				if (lwpList != null) {
					for (File lwp : lwpList) {
						if (lwp.canRead()) {
							if (lwp.isFile())
							{
								if( lwp.getName().equals("stat"))
								{
									buffered = null;
									threadDumpEntry = "";
									// Read failures are swallowed and leave threadDumpEntry empty,
									// which skips this thread below.
									try 
									{
										buffered = new BufferedReader(new FileReader(lwp));
								    
										StringBuilder sb = new StringBuilder();	
										String line;

										while ((line = buffered.readLine()) != null) {
											sb.append(line + "\n");
										}
										threadDumpEntry = sb.toString();
									}
									catch(IOException ex){}
									catch(RuntimeException exs){}
								
									if( buffered != null )
									{
										try {
											buffered.close();
										} catch (IOException e) {
											Logger.error( 
													"DCTH",
													"",
													e
											);
									
										}
									}
									if( threadDumpEntry.length() > 0 )
									{
										// stat is one line of space-separated fields: the thread
										// id, the name in parentheses, the state, and so on.
										String[] threadStats = threadDumpEntry.split(" ");
										if( threadStats.length > 1 )
										{
											//the thread name can contain spaces, so rejoin it up to the closing parenthesis
											int indexOfLastPart = -1;
											String[] outputWithoutSpaces;
											// Finds the last field containing ')' after its first
											// character; for a name without spaces that is field
											// 1, and no rejoin is needed.
											for( int i=0; i<threadStats.length; i++ )
											{
												if( threadStats[i].indexOf(")") > 0 )
													indexOfLastPart = i;
											}
											if( indexOfLastPart != 1 )
											{
												// For "123 (my thread) S 1 ..." the split gives 123,
												// (my, thread), S, ... with indexOfLastPart 2; the
												// new array is one shorter, index 1 becomes "(my
												// thread)" and index 2 onward takes fields from
												// index 3, so S lands at index 2.
												outputWithoutSpaces = new String[((threadStats.length+1)-indexOfLastPart)];
												outputWithoutSpaces[0] = threadStats[0];
												outputWithoutSpaces[1] = threadStats[1];
												for( int i=2; i<=indexOfLastPart; i++ )
													outputWithoutSpaces[1] = outputWithoutSpaces[1] + " " + threadStats[i];
												for( int i=2; i<outputWithoutSpaces.length; i++ )
													outputWithoutSpaces[i] = threadStats[(i+indexOfLastPart)-1];
												threadStats = outputWithoutSpaces;
											}
										}
										
										
										if( threadStats.length > 1 )
										{
											// Indexes follow the stat field order counted from
											// zero: 2 state, 8 flags, 13 user time, 14 system
											// time, 17 priority; the map is keyed by thread id, so
											// each thread appears once.
											HashMap<String,Object> metaData = new HashMap<String,Object>();							
											metaData.put( "applicationThreadID"				, Long.valueOf(threadStats[0].trim()) );
											metaData.put( "applicationThreadName"			, threadStats[1].trim() );
											metaData.put( "applicationThreadState"			, threadStats[2].trim() );
											metaData.put( "applicationThreadFlags"			, Integer.valueOf(threadStats[8].trim()) );
											metaData.put( "applicationThreadPriority"		, Integer.valueOf(threadStats[17].trim()) );
											metaData.put( "applicationThreadUserRuntime"	, Long.valueOf(threadStats[13].trim()) );
											metaData.put( "applicationThreadSystemRuntime"	, Long.valueOf(threadStats[14].trim()) );
											this.pendingThreads.put( threadStats[0].trim() , metaData );
									 
											// The raw stat text is kept only for change detection
											// against lastThreadDump.
											this.threadDump = this.threadDump + threadDumpEntry + "\n";
										}
									}
								}
							}
							else if (lwp.isDirectory()) {
							}
						}
					}
				}
			}
		
		// An empty dump or one identical to the last accepted dump keeps the previous threads map.
		if( this.threadDump.length() > 0 && 
			!this.threadDump.equals(this.lastThreadDump) )
		{
			this.lastThreadDump	= this.threadDump;
			this.threads		= this.pendingThreads;
		}
		else
		{
			// Emptying pendingThreads here is what stops report from sending an unchanged reading.
			this.pendingThreads = new HashMap<String, HashMap<String,Object>>();
		}
		}
	}

	@Override
	public void report()
    {
		Logger.trace(new Throwable(),"DCTH","");
		
		synchronized(this)
		{
			 // threads is sent rather than pendingThreads; after an accepted reading both refer to
			 // the same map.
			 if( this.pendingThreads.size() > 0 && this.running )
			 {
					 this.analytics.addEvent( this.lastTime, "applicationThreads",this.threads.values().toArray() );
					 this.lastSent			= this.lastTime;
			 }
		}
	}


	/**
	 * Poll task handed this sensor as its ScanStrategy; it adds no behaviour of its own.
	 */
	private static class Snapshot extends SensorPollTask {
 
		private Snapshot(ScanStrategy scanStrategy) {
			super(scanStrategy);
		}

	}


	@Override
	public SensorPollTask createTask() {
		return new Snapshot(this);
	}
}

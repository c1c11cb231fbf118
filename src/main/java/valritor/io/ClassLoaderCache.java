/*
 * Caches one class loader per archive source and shuts the loaders down after a period without
 * users. Callers get loaders through getLoader and bracket their use with acquire and release.
 * Acquire starts a static timer whose release task runs every 5 seconds and clears all cached
 * loaders once the active count has stayed at zero for four runs in a row. When memory checking is
 * on, a second task asks each loader to drop idle jars until none reports anything left to
 * release.
 */
package valritor.io;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import valritor.logging.jiLogManager;

public class ClassLoaderCache implements JarRegistry
{
 private Class mainClass;
 private URL[] urls;
 private URL baseUrl;
 /**
  * Handed to each new loader as its parent libraries, so set it before getLoader; loaders already
  * built keep the value they got.
  */
 private String[] ignoredPackages;
 private boolean checkMemory;
 private boolean parentFirst;
 /**
  * Handed to each new loader as its local libraries, with the same timing rule as ignoredPackages.
  */
 private String[] ownPackages;
 private HashMap loaders;
 /**
  * One timer shared by every instance: while it exists, acquire on any cache schedules nothing
  * new, and it is nulled on cancel so a later acquire can start it again.
  */
 static Timer releaseTimer;

 /**
  * Number of acquire calls not yet matched by release; the release task treats any value above
  * zero as in use.
  */
 private int activeCount = 0;

 public ClassLoaderCache(Class mainClass, URL[] urls, URL baseUrl, boolean checkMemory, boolean parentFirst)
 {
  super();
  this.mainClass = mainClass;
  this.urls = urls; 
  this.baseUrl = baseUrl;
  this.checkMemory = checkMemory;
  this.loaders = new HashMap(1);
  this.parentFirst = parentFirst;
 }
 
 public void setIgnoredPackages(String[] ignoredPackages)    { this.ignoredPackages = ignoredPackages;   }
 public void setOwnPackages(String[] ownPackages)            { this.ownPackages = ownPackages;           }
 
 @Override
 public ClassLoader getLoader(ArchiveSource source, String extension) 
 {
   // Looks up first, builds a new loader outside the lock, then checks again before storing, so
   // concurrent callers for the same source end up sharing one loader.
   OverridingJarClassLoader loader = null; 
   synchronized(loaders)
   {
    loader = (OverridingJarClassLoader)loaders.get(source);
   }
    
   if (loader == null)
   {
    ClassLoader appLoader = this.getClass().getClassLoader();

    loader = new OverridingJarClassLoader(mainClass, urls, appLoader, baseUrl, checkMemory, source, extension, parentFirst);
    loader.setOwnerRegistry(this); 
    loader.setParentLibraries(ignoredPackages);
    loader.setLocalLibraries(ownPackages);
    synchronized(loaders)
    {
     OverridingJarClassLoader existing = (OverridingJarClassLoader)loaders.get(source);
     if (existing == null)
     {
      loaders.put(source, loader);
     }
     else
     {
      // Another thread stored a loader for this source in the meantime; the one just built is shut
      // down and the stored one is returned.
      loader.shutdown();
      loader = existing;
     }
    }  
   }
   
  return loader;
 }
 
 @Override
 public void releaseAll()
 {
  cancelTimer();
  releaseLoaders(this);
 }
 
 /**
  * Shuts down every cached loader and empties the map under its lock; a null key is skipped but is
  * still removed by the clear.
  */
 private static void releaseLoaders(ClassLoaderCache classLoaderCache)
 {
  HashMap loaders = classLoaderCache.getLoaders();
  synchronized(loaders)
  {
   Set keys = loaders.keySet();
   Iterator it = keys.iterator();
   while(it.hasNext())
   {
    ArchiveSource source = (ArchiveSource)it.next();
    if (source != null)
    {
     OverridingJarClassLoader loader = (OverridingJarClassLoader)loaders.get(source);
                       
     if (loader != null)
     {
      if (jiLogManager.isTrace(jiLogManager.TRACE_PRO))
      {
       jiLogManager.logText("CL","Releasing " + source.getName());      
      }

      loader.shutdown();
     }
     else
     {
      if (jiLogManager.isTrace(jiLogManager.TRACE_PRO))
      {
       jiLogManager.logText("CL","Missing releasing " + source.getName());      
      }
     }   
    }
   }
 
   loaders.clear();
  } 
 }

 @Override
 public boolean isInUse(ArchiveSource source)
 {
  // Returns the cached loader's isUnsecured result for this source, or false when none is cached.
  if (loaders != null)
  {
   OverridingJarClassLoader loader = (OverridingJarClassLoader)loaders.get(source);
   if (loader != null)
   {
    return loader.isUnsecured();
   }
  }
  
  return false;
 }
 
  @Override
  public boolean isCacheable() { return true; }

  @Override
  public synchronized void acquire() 
  {
   activeCount++;
   startTimer(this, checkMemory);  
  }
  
  @Override
  public synchronized void release() 
  {
   // Only lowers the count; loaders are freed later by the release task, not here.
   activeCount--;  
  }
  
  private boolean hasActiveUsers() 
  {
   return (activeCount > 0);
  }

 
 private synchronized void startTimer(final ClassLoaderCache classLoaderCache, final boolean checkMemory)
 {
  if (releaseTimer == null)
  {
   // Climbs to the topmost thread group; if the current thread has no group, no timer is started.
   ThreadGroup root = Thread.currentThread().getThreadGroup();
   if (root != null)
   {
    while(root.getParent() != null)
    {
     root = root.getParent();
    }

    final ThreadGroup threadRoot = root;
    final ReleaseTask releaseTask = new ReleaseTask(classLoaderCache);
    final MemoryReleaseTask memoryReleaseTask = new MemoryReleaseTask(classLoaderCache);
 
    // schedule from a thread in the root thread group
    new Thread(threadRoot, 
      new Runnable() 
      { 
       @Override
       public void run() 
       { 
        scheduleTimers(releaseTask, memoryReleaseTask, checkMemory); 
       } 
      }).start(); 
   }
  }
 }
 
 private static final synchronized void scheduleTimers(ReleaseTask releaseTask, MemoryReleaseTask memoryReleaseTask, boolean checkMemory)
 {
  // Checked again because several acquire calls can start scheduling threads before the first one
  // creates the timer; the class lock lets only one of them schedule.
  if (releaseTimer == null)
  {
   releaseTimer = new Timer();  
   // The release task runs at once and then every 5000 ms; the memory task starts after 5000 ms
   // and repeats on the same period.
   releaseTimer.scheduleAtFixedRate((TimerTask)releaseTask, 0, 5000);
   if (checkMemory)
   {
    releaseTimer.scheduleAtFixedRate((TimerTask)memoryReleaseTask, 5000, 5000);
   }
  } 
 }
 
 private static final synchronized void cancelTimer()
 {
  if (releaseTimer != null)
  {
   releaseTimer.cancel();
  }
  
  releaseTimer = null;
 }
 
 public HashMap getLoaders()
 {
  return loaders;
 }
 
 /**
  * Counts consecutive runs with no active users, and any run with users resets the count. With no
  * users on runs at 0, 5, 10 and 15 s, the count goes 1, 2, 3, 4, and the fourth run frees the
  * loaders, the shared loader and the timer.
  */
 private static class ReleaseTask extends TimerTask
 {
  ClassLoaderCache cache;
  private int idleRuns = 0;
  public ReleaseTask(ClassLoaderCache cache)
  {
   this.cache = cache;
  }
  @Override
  public void run() 
  {

   if (cache.hasActiveUsers())
   {
    idleRuns = 0;  
   }
   else
   {
    idleRuns++;
    if (jiLogManager.isTrace(jiLogManager.TRACE_PRO))
    {
     jiLogManager.logText("CL","Resources release no longer in use: " + idleRuns);
    } 
   }
   
   if (idleRuns > 3)
   {
    if (jiLogManager.isTrace(jiLogManager.TRACE_PRO))
    {
     jiLogManager.logText("CL","Releasing all resources");
    }
    releaseLoaders(cache);
    OverridingJarClassLoader.releaseSharedLoader();

    // With the static field nulled, the next acquire schedules fresh tasks whose counters start at
    // zero.
    cancelTimer();  
   }   

  }
 }

 /**
  * Cancels only itself once no loader's releaseIdleJars returns true; an empty map cancels it on
  * its first run.
  */
 private static class MemoryReleaseTask extends TimerTask
 {
  ClassLoaderCache cache;
  private int unusedCount = 0;
  
  public MemoryReleaseTask(ClassLoaderCache cache)
  {
   this.cache = cache;
  }
  
  @Override
  public void run() 
  {
   boolean cancelTask = true;
   
   HashMap loaders = cache.getLoaders();
   
   synchronized (loaders)
   {
    Set keys = loaders.keySet();
    Iterator it = keys.iterator();
    while(it.hasNext())
    {
     ArchiveSource source = (ArchiveSource) it.next();
     if (source != null)
     {
      OverridingJarClassLoader loader = (OverridingJarClassLoader) loaders.get(source);
 
      if (loader != null)
      {
       if (jiLogManager.isTrace(jiLogManager.TRACE_PRO))
       {
        jiLogManager.logText("CL","Releasing memory " + source.getName());
       }

       if (loader.releaseIdleJars())
       {
        cancelTask = false;
       }
      }
      else
      {
       if (jiLogManager.isTrace(jiLogManager.TRACE_PRO))
       {
        jiLogManager.logText("CL","Missing releasing memory " + source.getName());
       }
      }
     }
    }

   }
   
   if (cancelTask)
   {
    // nothing left to release, stop this task
    cancel();  
   }
  }
 }

}

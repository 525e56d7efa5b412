/*
 * Loads app icons off the UI thread into a shared LRU cache, showing the color or gray default
 * icon until the real one arrives. Requests go onto a stack, which a single background thread pops
 * newest-first. The thread starts on the first queued job and ends when stop pushes a null
 * sentinel. Each job resolves the icon, grays it if asked, caches it with that flag, and posts it
 * to the ImageView only if the view's tag still names the package. Cache, defaults and thread are
 * static, so building another loader replaces them.
 */
package com.solmero.snapdragon.app.fragments.apps;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.utils.ImageUtils;

import java.lang.ref.WeakReference;
import java.util.Stack;

class AppInfoLoader
{
  private static Drawable defaultIcon;
  private static Drawable defaultGrayScaleIcon;
  /**
   * LruCache's default sizeOf counts each entry as 1, so this caps the number of entries at 102400
   * rather than bytes.
   */
  private static LruCache<String, DrawableState> cache = new LruCache<String, DrawableState>(100*1024);
  private final Context context;

  private static final Logger logger = LoggerFactory.getLogger();
  private static AppInfoLoaderThread iconLoaderThread;
  private final Stack<JobHolder> jobHolderQ = new Stack<JobHolder>();

  public AppInfoLoader(Context context, Drawable defaultIcon)
  {
    this.context = context;
    AppInfoLoader.defaultIcon = defaultIcon;
    // newDrawable gives the gray conversion its own instance, separate from the drawable kept as
    // defaultIcon.
    AppInfoLoader.defaultGrayScaleIcon = ImageUtils.convertToGrayScale(context, defaultIcon.getConstantState().newDrawable(), 255);

    // Replaces the static thread; it stays NEW until queue first starts it.
    iconLoaderThread = new AppInfoLoaderThread(context, jobHolderQ);
    iconLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
  }

  public void preFetchIcon(String packageName, boolean grayScaleImage)
  {
    // A prefetch job has no view, so its result only lands in the cache.
    queue(packageName, null, true, grayScaleImage);
  }

  public void loadAppInfo(final String packageName, final ImageView imageView, boolean grayScaleImage)
  {

    // With no cached entry, the default is shown while loading. When the cached entry's gray flag
    // matches the request, it is shown directly. On a mismatch, a reload is queued and the view
    // keeps whatever it shows until the job posts the result.
    DrawableState ds = getCachedDrawableState(packageName);
    if (ds == null) {
      queue(packageName, imageView,false, grayScaleImage);
      imageView.setImageDrawable(grayScaleImage ? defaultGrayScaleIcon : defaultIcon);
    } else {
      if (!ds.isGrayScale() && grayScaleImage) {
        queue(packageName, imageView,false, true);
      }

      if ((!ds.isGrayScale() && !grayScaleImage) || (ds.isGrayScale() && grayScaleImage)) {
        imageView.setImageDrawable(ds.getDrawable());
      }

      if (ds.isGrayScale() && !grayScaleImage) {
          queue(packageName, imageView, false, false);
      }
    }
  }

  private DrawableState getCachedDrawableState(String packageName) {
    synchronized(cache) {
      DrawableState ds = null;
      if (cache.get(packageName) != null) ds = cache.get(packageName);
        return ds;
    }
  }
  /**
   * Builds the job, drops any pending job for the same package, then pushes it and wakes the
   * loader thread.
   */
  private void queue(String packageName, ImageView imageView, boolean prefetch, boolean grayScaleImage)
  {
    JobHolder jobHolder = new JobHolder(packageName, imageView,prefetch, grayScaleImage);
    // JobHolder equality uses only the package name, so this drops any pending job for that
    // package whatever its view or gray flag. The new job then goes on top.
    jobHolderQ.remove(jobHolder);


    synchronized (jobHolderQ) {
        jobHolderQ.push(jobHolder);
        // Wakes the loader thread if it is waiting in loopJobHolderQ.
        jobHolderQ.notifyAll();
    }

    // Starts the thread only once. A thread that has already ended is not restarted, so jobs
    // queued after stop are never run.
    if (iconLoaderThread.getState() == Thread.State.NEW)
    {
      iconLoaderThread.start();
    }
  }

  public void clearCache()
  {
    synchronized (cache) {
      cache.evictAll();
    }
  }

  public void stop()
  {
    synchronized (jobHolderQ) {
        // The null sentinel makes loopJobHolderQ return true and ends run. Because the stack is
        // LIFO, it is popped ahead of any jobs still pending.
        jobHolderQ.push(null);
        jobHolderQ.notifyAll();
    }
  }

  private static final class JobHolder
  {
    final String packageName;
    final ImageView iv;
    final boolean grayScaleImage;
    final boolean prefetch;

    JobHolder(String packageName, ImageView iv, boolean prefetch, boolean grayScaleImage)
    {
      this.packageName = packageName;
      this.iv = iv;
      this.grayScaleImage = grayScaleImage;
      this.prefetch = prefetch;
    }

    @Override
    public boolean equals(Object o)
    {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      JobHolder jobHolder = (JobHolder) o;
      return packageName.equals(jobHolder.packageName);
    }

    @Override
    public int hashCode()
    {
      return packageName.hashCode();
    }
  }

  private static class AppInfoLoaderThread extends Thread
  {

    private final WeakReference<Context> wrContext;
    private Stack<JobHolder> jobHolderQ;

    public AppInfoLoaderThread(Context context, Stack<JobHolder> jobHolderQ)
    {
      wrContext = new WeakReference<Context>(context);
      this.jobHolderQ = jobHolderQ;
    }

    @Override
    public void run()
    {
      boolean stop = false;
      // Runs until the sentinel is popped or the thread is interrupted while waiting.
      while (true && !stop) {
        try
        {
          stop = loopJobHolderQ();
        }
        catch (InterruptedException e)
        {
          break;
        }
      }

      logger.d("AppInfoLoaderThread: stopped");
    }

    private boolean loopJobHolderQ() throws InterruptedException
    {
      // Waits only when empty. After waking it checks again, and if still empty it returns false
      // so run loops back.
      if(jobHolderQ.size() == 0) {
          synchronized(jobHolderQ) {
              jobHolderQ.wait();
          }
      }

      if(jobHolderQ.size() != 0) {
          JobHolder jobHolder = null;
          synchronized (jobHolderQ) {
            jobHolder = jobHolderQ.pop();
          }

          if (jobHolder == null) return true;
          processJob(jobHolder);
      }

      return false;
    }

    private void processJob(JobHolder jobHolder)
    {
      Drawable d = getAppIcon(jobHolder);
      synchronized(cache) {
        // The cache is keyed by package alone, so a gray result replaces a color one for the same
        // app and vice versa.
        cache.put(jobHolder.packageName, new DrawableState(d, jobHolder.grayScaleImage));
      }
      //if a prefetch request or the imageView is already moved to another row, discard it
      if (!jobHolder.prefetch && jobHolder.iv.getTag().equals(jobHolder.packageName)) {
        //need to queue this up on the UI... :(
        Activity activity = (Activity)jobHolder.iv.getContext();
        // Views may only be touched on the UI thread; the view's context is cast to Activity to
        // post there.
        activity.runOnUiThread(new InfoDisplayer(d, jobHolder.iv));
    }
    }

    private Drawable getAppIcon(JobHolder jobHolder)
    {
      // Starts from the default that matches the gray flag; this is returned when the context is
      // gone or the package is not found.
      Drawable d = jobHolder.grayScaleImage ? defaultGrayScaleIcon : defaultIcon;
      try
      {
          if (wrContext == null) return d;
          Context context = wrContext.get();
          if (context != null) {
              ApplicationInfo app = context.getPackageManager().getApplicationInfo(jobHolder.packageName, 0);
              d = context.getPackageManager().getApplicationIcon(app);
          }

          if (jobHolder.grayScaleImage) {
            d = ImageUtils.convertToGrayScale(context, d, 255);
        }
      }
      catch (PackageManager.NameNotFoundException e)
      {
        // A missing package is only logged, and the default icon is returned and cached.
        logger.e("AppInfoLoaderThread: application with " +
            jobHolder.packageName +
            " could not be found on the system"
        );
      }

      return d;
    }
  }

}

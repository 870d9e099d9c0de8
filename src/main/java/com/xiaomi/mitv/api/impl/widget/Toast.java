/*
 * Queues text toasts and shows them one at a time as ToastView overlays. show() copies the view
 * and duration into the toast's record, appends it to a static queue and posts showNext to a
 * static Handler. showNext shows the head record only when nothing is showing, then schedules a
 * HideRunnable that hides the view, clears the flag and, 150 ms later, calls showNext again. The
 * queue, the handler and the showing flag are shared by every Toast instance.
 */
package com.xiaomi.mitv.api.impl.widget;

import android.content.Context;
import android.os.Handler;

import java.util.LinkedList;

public class Toast {
    static final String TAG = Toast.class.getName();
    
    
    private Context context;
    private int duration;
    private ToastView  toastView;
    /**
     * Shared by all instances; enqueue and dequeue lock on this list while changing it.
     */
    private static LinkedList<ToastRecord> pendingQueue = new LinkedList<Toast.ToastRecord>();
    /**
     * Created with the no-argument constructor when the class loads, so every post runs on the
     * Looper of the thread that first touches Toast.
     */
    private static Handler handler = new Handler();
    static{
        handler.getLooper();
    }
    private ToastRecord pending = null;

    /**
     * Set from the moment showNext shows a record until its HideRunnable runs; while it is set,
     * showNext returns without dequeuing.
     */
    private static boolean showing = false;

    private static class HideRunnable implements Runnable {
        private ToastRecord entry;
        public HideRunnable(ToastRecord entry) {
            this.entry = entry;
        }
        @Override
        public void run() {
            if(entry != null && entry.view != null){
                showing = false;
                entry.view.hide();
                entry.hideTask = null;
                
                // Chains to the next queued record; if the queue is empty by then, showNext finds
                // nothing and the chain stops until the next enqueue.
                handler.postDelayed(new Runnable (){

                    @Override
                    public void run() {
                        Toast.showNext();
                    }
                }, 150);
            }
            
        }
    }
    
    private class ToastRecord{
        ToastView view;
        int duration;
        HideRunnable hideTask;
    }
    
    
    public static Toast makeText(Context context, int message, int duration){
        return makeText(context, context.getResources().getText(message), duration);
    }
    
    public static Toast makeText(Context context, CharSequence message, int duration){
        
        Toast toast = new Toast(context);
        ToastView toastView = new ToastView(context);
        toastView.setText(message);
        toast.toastView = toastView;
        toast.duration = duration;
        return toast;
    }
    
    public Toast(Context context){
        this.context  = context;
        this.toastView = new ToastView(this.context);
        
        // One record per Toast, so each show() enqueues this same object; calling show twice
        // queues it twice, and both entries carry the fields set by the last call.
        this.pending = new ToastRecord ();

    }
    
 
    
    private void enqueue(){
        if(pending != null){
            synchronized(pendingQueue){
                pendingQueue.addLast(pending);
                handler.post(new Runnable(){
                    public void run() {
                        showNext();
                    }
                });

            }

        }
    }
    
    private static ToastRecord dequeue(){
        synchronized (pendingQueue) {
            ToastRecord record = null;
            if(pendingQueue.size()>0){
                record = pendingQueue.removeFirst();
            }
            return record;
        }
    }
    
     private static void showNext(){
         if(showing == false){
             ToastRecord record = null;
             if((record = dequeue())!=null && record.view != null){
                 showing = true;
                 record.view.show();
                 // Any duration other than 1 (for example 0) keeps 3000 ms; 1 gives 5000 ms.
                 int duration = 3000;
                 // duration 1 is the long toast
                 if(record.duration == 1){
                     duration = 5000;
                 }
                 record.hideTask = new HideRunnable(record);
                 handler.postDelayed(record.hideTask, duration);
             }
         }
     }
    
    
    public void show(){
        // Values are copied at call time, so a duration changed after show() only affects a later
        // show.
        this.pending.view = this.toastView;
        this.pending.duration = this.duration;
        this.enqueue();
    }
}

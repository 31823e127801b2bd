/*
 * Runs string tasks on a fixed pool of worker threads and delivers each result through Handlers.
 * Tasks wait in one FIFO list guarded by the wcObj_.cond monitor, with wcObj_.notified as the
 * wake-up flag; add queues a task and wakes one worker. A worker takes the head task, calls the
 * receiver's onBackToDo on its own thread, and posts the result through the handler at its index,
 * where onExecuteFinished runs. exit clears running_, wakes every worker and joins them.
 */
package cn.com.milania.magnitycx.sdk;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class AsyncLoadImage {
    private static final int MSG = 0x12345678;
    private Handler[] handlers_;
    private volatile ArrayList<String> taskList;
    private volatile ArrayList<String> taskList_;
    private volatile boolean running_;
    private volatile int maxTaskLen;
    private Object receiver_;
    private ImageLoaderThread[] threads_;
    private WaitCondition wcObj_;
    private String imageDir_;

    public AsyncLoadImage(String imageDir, int maxThreadNum, Object receiver) {
        receiver_ = receiver;
        imageDir_ = imageDir;
        maxTaskLen = Integer.MAX_VALUE;
        // The workers use these from their first turn, and run only while running_ is set.
        wcObj_ = new WaitCondition();
        taskList_ = new ArrayList<>();
        running_ = true;

        threads_ = new ImageLoaderThread[maxThreadNum];
        for (int i = 0; i < threads_.length; i++) {
            threads_[i] = new ImageLoaderThread(i);
            threads_[i].start();
        }

        handlers_ = new Handler[maxThreadNum];
        for (int i = 0; i < handlers_.length; i++) {
            // A Handler built without a Looper argument binds to the Looper of the thread running
            // this constructor, which must have one; onExecuteFinished runs on that thread.
            handlers_[i] = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG: {
                            if (receiver_ instanceof DelegateExecute) {
                                ((DelegateExecute)receiver_).onExecuteFinished(msg.obj);
                            }
                            break;
                        }
                        default: break;
                    }
                    super.handleMessage(msg);
                }
            };
        }
    }

    /**
     * A task already waiting in the list is ignored, but once a worker has taken it the same
     * string can be queued again.
     */
    public void add(String task) {
        synchronized (wcObj_.cond) {
            if (!taskList_.contains(task)) {
                if (taskList_.size() > maxTaskLen) {

                }
                if (!taskList_.contains(task)) {
                    taskList_.add(task);
                    wcObj_.notified = true;
                    wcObj_.cond.notify();
                }
            }
        }
    }

    public void setTaskQueueLen(int len) {
        synchronized (wcObj_.cond) {
            maxTaskLen = len;
        }
    }

    /**
     * Drops only queued tasks; tasks a worker has already taken still run and post results.
     */
    public void removeAll() {
        synchronized (wcObj_.cond) {
            taskList_.clear();
        }
    }

    /**
     * Blocks until every worker has ended; if this thread is interrupted it stops waiting for the
     * rest.
     */
    public void exit() {
        running_ = false;
        synchronized (wcObj_.cond) {
            wcObj_.notified = true;
            wcObj_.cond.notifyAll();
        }

        try {
            for (ImageLoaderThread thread : threads_) {
                thread.join();
            }
        } catch (InterruptedException e) {
        }
    }

    private class ImageLoaderThread extends Thread {
        private int index_;

        public ImageLoaderThread(int index) {
            index_ = index;
        }

        @Override
        public void run() {
            while (running_) {
                String task = null;

                // With three queued tasks, the first worker keeps the flag set since three remain,
                // the second finds it set without waiting and keeps it since two remain, and the
                // third clears it as it takes the last.
                synchronized (wcObj_.cond) {
                    while (!wcObj_.notified) {
                        try {
                            wcObj_.cond.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    // The flag stays set while tasks remain for other workers or exit is under
                    // way; with an empty list the worker returns to the top of the outer loop.
                    wcObj_.notified = !running_ || taskList_.size() > 1;

                    if (taskList_.size() > 0) {
                        task = taskList_.get(0);
                        taskList_.remove(0);
                    } else {
                        continue;
                    }
                }

                // A task taken while exit is under way is dropped without reaching the receiver.
                if (!running_) {
                    break;
                }

                // Without a DelegateExecute receiver the task is removed and nothing is posted.
                if (receiver_ instanceof DelegateExecute) {
                    Object obj = ((DelegateExecute)receiver_).onBackToDo(task);
                    Message msg = new Message();
                    msg.what = MSG;
                    msg.obj = obj;
                    handlers_[index_].sendMessage(msg);
                }

            }
        }
    }

    public interface DelegateExecute {
        Object onBackToDo(Object task);
        void onExecuteFinished(Object param);
    }
}

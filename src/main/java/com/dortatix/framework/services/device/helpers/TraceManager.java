package com.dortatix.framework.services.device.helpers;

import androidx.core.util.Pair;

import app.common.util.log.Logger;

import java.util.Vector;

// Blocking FIFO queue of (context, object) pairs
public class TraceManager
{
    public Vector<Pair<Integer, Object>> m_vecQueue = new Vector<Pair<Integer, Object>>();

    /**
     * Blocks until an item arrives. The recursive retry re-checks the size, which covers spurious
     * wakeups; an interrupt is logged, the interrupt flag is restored and null is returned.
     */
    public Pair<Integer, Object> Dequeue()
    {
        synchronized (this)
        {
            if (m_vecQueue.size() > 0)
            {
                Pair<Integer, Object> pair = m_vecQueue.get(0);
                m_vecQueue.remove(0);
                return pair;
            }

            else
            {
                try {
                    wait();
                } catch (InterruptedException e)
                {
                    Logger.e("Enqueue Exception: " + e.getClass().getSimpleName());
                    Thread.currentThread().interrupt();
                    return null;
                }
                return Dequeue();
            }
        }
    }

    public void Enqueue(int nContext, Object obj)
    {
        synchronized (this)
        {
            // Reentrant lock: the inner overload takes the same monitor again without deadlock.
            Enqueue(new Pair<Integer, Object>(nContext, obj));
        }
    }

    public void Enqueue(Pair<Integer, Object> pair)
    {
        synchronized (this)
        {
            try
            {
                m_vecQueue.add(pair);
                // A single notify wakes one waiting Dequeue, which is enough because each add
                // supplies exactly one item.
                notify();
            } catch (Exception e)
            {
                Logger.e("Enqueue Exception: " + e.getClass().getSimpleName());
            }
        }
    }
}

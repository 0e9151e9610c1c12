/*
 * Runs one NIO selector loop on its own thread and dispatches ready keys to ChannelListener
 * callbacks. Other threads call register, updateInterestOps and unregister, which only change a
 * SelectionHandle, set keysChanged and wake the selector; the loop applies those changes before
 * its next select. The selector is replaced when found closed or when selects keep returning early
 * with nothing ready, and keysChanged then makes every handle register again on the new one.
 * requestStop ends the loop, and stopAndAwait waits on the terminated latch before closing the
 * selector.
 */
package net.welretia;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import shared.text.format.builder.MessageFormatter;
import net.NetException;
import net.NioEngine;

public final class SelectorThread
extends NamedThread
implements Runnable
{
    public final NioEngine                      engine;
    /**
     * Every live handle, in a concurrent set so other threads can add while the loop iterates;
     * only the loop removes handles, once cancelled or with a closed channel.
     */
    public final Set<SelectionHandle>           handles;
    public final AtomicBoolean                  stopped;
    /**
     * Set after a handle changes or the selector is replaced; the loop reads and clears it at the
     * top of each pass.
     */
    public volatile boolean keysChanged = false;

    /**
     * Counted down when run exits, normally or through an IOException from select, so stopAndAwait
     * does not wait forever.
     */
    public final CountDownLatch                 terminated;
    /**
     * Not final because the loop swaps in a new selector and closes the old one.
     */
    public Selector                             selector;

    public SelectorThread(NioEngine engine, String name) {
        super(name);

        this.stopped = new AtomicBoolean();
        this.terminated = new CountDownLatch(1);
        this.engine = engine;
        this.handles = Collections.newSetFromMap(new ConcurrentHashMap<SelectionHandle, Boolean>());
        this.selector = engine.openSelector();
    }

    public void stopAndAwait() {
        try {
            requestStop();

            // Waits until run counts down; on interruption the flag is restored and the finally
            // block still closes the selector.
            terminated.await();

        } catch (final InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } finally {
            engine.closeSelector(selector);
        }
    }

    public void launch() {
        thread.start();
    }

    public void requestStop() {
        stopped.set(true);
        keysChanged = false;
        selector.wakeup();
    }

    @Override
    public void run() {
        int zeroCases = 0;

        while (!stopped.get()) {

            final long timeout = selectTimeout();

            // Registration changes are applied here, on the selector thread, because register and
            // interestOps on other threads can block while this thread sits in select. Other
            // threads only set the flag, mark the handle and wake the selector.
            if (keysChanged) {
                // Cleared before the pass so a change made while iterating sets it again and is
                // applied on the next pass.
                keysChanged = false;

                for (final Iterator<SelectionHandle> it = handles.iterator(); it.hasNext();) {
                    final SelectionHandle handle = it.next();
                    final SelectionKey key = handle.channel.keyFor(selector);

                    if (handle.cancelled || !handle.channel.isOpen()) {
                        if (key != null) {
                            key.cancel();
                        }

                        it.remove();

                    } else if (key == null) {
                        // No key on this selector yet: a new handle, or any handle after the
                        // selector was replaced.
                        if (handle.channel.isOpen()) {
                            try {
                                handle.channel.register(selector, handle.interestOps, handle);
                            } catch (CancelledKeyException | ClosedSelectorException | ClosedChannelException e) {
                                e.printStackTrace();
                            }
                        }

                    } else if (key.isValid()) {
                        key.interestOps(handle.interestOps);
                    }
                }
            }

            final long millis = System.currentTimeMillis();

            final int ready;
            try {
                // A timeout of 0 blocks until a key is ready or wakeup is called.
                ready = selector.select(timeout);
                
            } catch (final ClosedSelectorException e) {
                // Setting keysChanged makes the next pass register every handle on the new
                // selector, since keyFor returns null there.
                final Selector prev = selector;
                selector = engine.openSelector();
                keysChanged = true;
                engine.closeSelector(prev);
                e.printStackTrace();

                engine.monitor.report(4);
                continue;

            } catch (final IOException ie) {
                terminated.countDown();
                throw new NetException(ie);
            }

            if (ready == 0) {
                // Count selects that returned early without ready keys
                if (timeout != 0 && System.currentTimeMillis() - millis >= timeout / 2) {
                    zeroCases = 0;
                } else {
                    // Example: with timeout 1000, an empty return after 100 ms counts and one
                    // after 600 ms resets the count; with timeout 0 every empty return counts,
                    // including those caused by wakeup.
                    zeroCases++;
                }

                // Too many in a row: replace the selector
                if (zeroCases > 10) {
                    // The eleventh early empty select in a row triggers the swap.
                    zeroCases = 0;

                    final Selector prev = selector;
                    selector = engine.openSelector();
                    keysChanged = true;
                    engine.closeSelector(prev);
                }

                continue;
            }

            {
                SelectionHandle handle;
                SelectionKey key;

                for (final Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext();) {
                    key = it.next();
                    handle = (SelectionHandle) key.attachment();
                    // The selector does not remove keys from the selected set itself, so each is
                    // removed here or it would be reported again.
                    it.remove();

                    // Handles marked by unregister are skipped while their key stays registered
                    // until the next change pass.
                    if (handle.cancelled) {
                        continue;
                    }

                    try {
                        // Order is accept, connect, write, read; isValid is checked before each
                        // because a callback may cancel the key or close the channel.
                        if (key.isValid() && key.isAcceptable()) {
                            handle.listener.onAccept();
                        }

                        if (key.isValid() && key.isConnectable()) {
                            handle.listener.onConnect();
                        }

                        if (key.isValid() && key.isWritable()) {
                            handle.listener.onWrite();
                        }

                        if (key.isValid() && key.isReadable()) {
                            handle.listener.onRead();
                        }

                    } catch (final CancelledKeyException e) {
                        // Exceptions from callbacks are printed and the loop goes on with the next
                        // key.
                        e.printStackTrace();
                    } catch (final RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        terminated.countDown();
    }

    public SelectionHandle register(SelectableChannel channel, ChannelListener listener) {
        final SelectionHandle handle = new SelectionHandle(channel, listener);
        // The new handle has interestOps 0, so the channel is registered with no interest until
        // updateInterestOps is called.
        handles.add(handle);
        keysChanged = true;
        selector.wakeup();

        handleCount.addAndGet(1);
        return handle;
    }

    public final void updateInterestOps(SelectionHandle handle, int ops, boolean enabled) {
        // Example: interestOps OP_READ (1) enabled with OP_WRITE (4) gives 5; then disabling
        // OP_READ gives 4.
        handle.interestOps = enabled ? ops | handle.interestOps : ~ops & handle.interestOps;
        keysChanged = true;
        selector.wakeup();
    }

    public void unregister(SelectionHandle handle) {
        // Only marks the handle; the loop cancels its key and removes it from handles on its next
        // change pass.
        handle.cancelled = true;
        keysChanged = true;
        selector.wakeup();
        handleCount.addAndGet(-1);
    }

    public static final class SelectionHandle {
        public final SelectableChannel channel;
        public final ChannelListener                listener;
        public boolean              cancelled;
        public int                  interestOps;

        public SelectionHandle(SelectableChannel channel, ChannelListener listener) {
            this.channel = channel;
            this.listener = listener;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }

            if (!(obj instanceof SelectionHandle)) {
                return false;
            }

            final SelectionHandle other = (SelectionHandle) obj;
            // Equality uses channel and listener only, so two handles for the same pair are one
            // entry in handles.
            if (!channel.equals(other.channel) || !listener.equals(other.listener)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + channel.hashCode();
            result = prime * result + listener.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return MessageFormatter.begin("Handle-").append(channel).toString();
        }
    }
}

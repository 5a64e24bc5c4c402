/*
 * Abstract base for device links that gives each instance a reentrant lock, which subclasses hold
 * while they use the link. It also declares the open, close, key and command operations every
 * transport implements.
 */
package hu.evdalin.adelehu.aee.connection;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class Connection {
    private Lock access = null;

    public Connection() {
        access = new ReentrantLock();
    }

    protected void LockAccess() {
        access.lock();
    }

    protected void UnlockAccess() {
        access.unlock();
    }

    @Override
    protected void finalize() {
        LockAccess();
    }

    public abstract boolean Open(String port, int baudrate);

    public abstract void Close();

    public abstract boolean setKey(String key, boolean old);

    public abstract AdeleAnswer SendFiscalCommand(String command);

}

package d.a.a.a.e;

/**
 * Stand-in for Google Play services' class of this name, written from its callers: the task that a
 * call returns at once and that its completion source (e_2) completes later with the result.
 */
public final class d_2<T>
{
    private boolean a;
    private T b;
    
    d_2() {
    }
    
    final synchronized void c(final T result) {
        this.b = result;
        this.a = true;
    }
    
    // Whether the task has been completed
    public synchronized boolean a() {
        return this.a;
    }
}

package d.a.a.a.e;

/**
 * Stand-in for Google Play services' class of this name, written from its callers: the completion
 * source of a task (d_2), which the call completes with its result.
 */
public final class e_2<T>
{
    private final d_2<T> a = new d_2<>();
    
    public d_2<T> a() {
        return this.a;
    }
    
    public void c(final T result) {
        this.a.c(result);
    }
}

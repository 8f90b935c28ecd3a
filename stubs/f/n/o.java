// Stand-in for an obfuscated subclass of androidx MutableLiveData that the code calls: hands on to
// the served class.
package f.n;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

public class o<T> extends MutableLiveData<T> {
    /** Sets the value from any thread; observers get it on the main thread. */
    public void g(T value) {
        postValue(value);
    }

    public void d(LifecycleOwner owner, Observer<? super T> observer) {
        observe(owner, observer);
    }
}

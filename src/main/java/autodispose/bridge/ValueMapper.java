/*
 * Narrows RxJava's Function so that apply declares no checked exceptions.
 */
package autodispose.bridge;

import io.reactivex.rxjava3.functions.Function;

public interface ValueMapper extends Function {

    @Override
    Object apply(Object e);
}

/*
 * Builds cold Observables of TextView changes. Each subscription checks it is on the main thread,
 * sends the current text as a first event, then attaches its own TextWatcher, which sends one
 * event per onTextChanged. Disposing removes that watcher on the main thread. textChanges maps the
 * same stream down to the text alone.
 */
package rxtext;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import io.reactivex.rxjava3.android.MainThreadDisposable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Text changes of a TextView as Observables. Each emits the current text at once on subscribe,
 * then one item per change; disposing removes the watcher. Subscribe on the main thread.
 */
public final class TextChangeSource {

    private TextChangeSource() {
    }

    public static Observable<CharSequence> textChanges(TextView view) {
        // Carries the same first item and the same disposal as textChangeEvents.
        return textChangeEvents(view).map(TextChangeEvent::getText);
    }

    public static Observable<TextChangeEvent> textChangeEvents(TextView view) {
        return new Observable<TextChangeEvent>() {
            @Override
            protected void subscribeActual(Observer<? super TextChangeEvent> observer) {
                // Off the main thread, the subscriber gets an error and no watcher is attached.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    // Rx requires onSubscribe before any other signal, so an empty disposable is
                    // passed first.
                    observer.onSubscribe(Disposable.empty());
                    observer.onError(new IllegalStateException(
                            "Expected to be called on the main thread but was " + Thread.currentThread().getName()));
                    return;
                }
                TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        observer.onNext(new TextChangeEvent(view, s, start, before, count));
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                };
                // MainThreadDisposable runs onDispose on the main thread, where the watcher may be
                // removed safely.
                MainThreadDisposable disposable = new MainThreadDisposable() {
                    @Override
                    protected void onDispose() {
                        view.removeTextChangedListener(watcher);
                    }
                };
                // Sent before the first onNext, so the subscriber can dispose during that first
                // item.
                observer.onSubscribe(disposable);
                // The first item always reports the text at subscribe time, with start, before and
                // count all 0.
                observer.onNext(new TextChangeEvent(view, view.getText(), 0, 0, 0));
                // If the subscriber disposed during the first item, the watcher is never added, so
                // it cannot stay attached.
                if (!disposable.isDisposed()) {
                    view.addTextChangedListener(watcher);
                }
            }
        };
    }
}

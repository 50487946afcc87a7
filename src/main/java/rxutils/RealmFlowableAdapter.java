/*
 * Converts any Reactive Streams Publisher into an RxJava 3 Flowable through one static call, so
 * callers can apply Flowable operators to it.
 */
package rxutils;

import org.reactivestreams.Publisher;

import io.reactivex.rxjava3.core.Flowable;

/**
 * Hands a Realm change stream (RealmResults#asFlowable, any Reactive Streams publisher) on as an
 * RxJava 3 Flowable, the type the search views switch to.
 */
public final class RealmFlowableAdapter {

    private RealmFlowableAdapter() {
    }

    public static <T> Flowable<T> adapt(Publisher<T> publisher) {
        return Flowable.fromPublisher(publisher);
    }
}

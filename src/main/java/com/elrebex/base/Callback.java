/*
 * Groups generic completion callbacks that differ only in arity, from OnComplete0 with no values
 * up to OnComplete6 with six typed values, so asynchronous methods can report results through one
 * onComplete call without declaring their own listener types.
 */
package com.elrebex.base;

/**
 * 通用回调
 */
public class Callback {
    public interface OnComplete0 {
        void onComplete();
    }

    public interface OnComplete1<A> {
        void onComplete(A a);
    }

    public interface OnComplete2<A, B> {
        void onComplete(A a, B b);
    }

    public interface OnComplete3<A, B, C> {
        void onComplete(A a, B b, C c);
    }

    public interface OnComplete4<A, B, C, D> {
        void onComplete(A a, B b, C c, D d);
    }

    public interface OnComplete5<A, B, C, D, E> {
        void onComplete(A a, B b, C c, D d, E e);
    }

    public interface OnComplete6<A, B, C, D, E, F> {
        void onComplete(A a, B b, C c, D d, E e, F f);
    }
}

/*
 * Groups three long values, set by the constructor and writable afterwards.
 */
package io.belnetia.db.entity;

public class Slot {

    public long first;

    public long second;

    public long third;

    public Slot(long first, long second, long third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}

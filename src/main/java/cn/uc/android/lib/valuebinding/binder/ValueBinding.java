/*
 * Holds a value and forwards each set to an optional consumer. The provider is read once, at
 * construction, and only when no initial value is given.
 */
package cn.uc.android.lib.valuebinding.binder;

public class ValueBinding<T> {
    private T value;
    private ValueConsumer<T> consumer;

    public ValueBinding() {
        this(null, null, null);
    }

    public ValueBinding(ValueConsumer<T> consumer) {
        this(null, null, consumer);
    }

    public ValueBinding(T initialValue, ValueProvider<T> valueProvider, ValueConsumer<T> consumer) {
        this.value = initialValue;
        this.consumer = consumer;
        // A non-null initial value goes to the consumer and the provider is ignored. A null one is
        // replaced by the provider's value without calling the consumer.
        if (initialValue == null) {
            if (valueProvider != null) {
                this.value = valueProvider.provide();
            }
        } else if (consumer != null) {
            this.consumer.consume(initialValue);
        }
    }

    /**
     * The consumer runs first; if it throws, the stored value stays unchanged.
     */
    public void setValue(T value) {
        if (this.consumer != null) {
            this.consumer.consume(value);
        }
        this.value = value;
    }

    public T getValue() {
        return this.value;
    }

    public interface ValueProvider<T> {
        T provide();
    }

    public interface ValueConsumer<T> {
        void consume(T value);
    }
}

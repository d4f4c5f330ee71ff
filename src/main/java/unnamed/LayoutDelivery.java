/*
 * Hands one layout to one consumer; WindowCallback gives it to the consumer's executor.
 */
package unnamed;

public final class LayoutDelivery implements Runnable {
    public final LayoutConsumer consumer;
    public final LayoutInfo info;

    public LayoutDelivery(LayoutConsumer consumer, LayoutInfo info) {
        this.consumer = consumer;
        this.info = info;
    }

    @Override
    public void run() {
        consumer.accept(info);
    }
}

package app.kiosk;

import contracts.ValueMapper;

import coroutine.ContextElement;

import dispatch.Dispatcher;

import java.util.Arrays;

public final class ByteHexMapper implements ValueMapper {
    public final int kind;

    public ByteHexMapper(int kind) {
        this.kind = kind;
    }

    // Kind 0 formats a byte as two hex digits; any other kind narrows a context element to a dispatcher.
    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                byte b = ((Byte) obj).byteValue();
                String format = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
                return format;
            default:
                ContextElement element = (ContextElement) obj;
                if (element instanceof Dispatcher) {
                    return (Dispatcher) element;
                }
                return null;
        }
    }
}

package app.kiosk;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineDispatcher;

import java.util.Arrays;

public final class ByteHexMapper implements Function1 {
    public final int kind;

    public ByteHexMapper(int kind) {
        this.kind = kind;
    }

    // Kind 0 formats a byte as two hex digits; any other kind narrows a context element to a dispatcher.
    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                byte b = ((Byte) obj).byteValue();
                String format = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
                return format;
            default:
                CoroutineContext.Element element = (CoroutineContext.Element) obj;
                if (element instanceof CoroutineDispatcher) {
                    return (CoroutineDispatcher) element;
                }
                return null;
        }
    }
}

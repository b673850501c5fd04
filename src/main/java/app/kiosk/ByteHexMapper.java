package app.kiosk;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineDispatcher;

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
                return String.format("%02x", obj);
            default:
                CoroutineContext.Element element = (CoroutineContext.Element) obj;
                if (element instanceof CoroutineDispatcher) {
                    return element;
                }
                return null;
        }
    }
}

/*
 * Plugs into Retrofit to parse the two XML answer types: it picks ProcessResult or
 * ProcessQueueResult by the exact declared type and fills it with ProcessQueueResult.parse.
 */
package com.norvenia.photo.opeapi.retrofit;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Reads the XML answers of {@link Api} into ProcessQueueResult and ProcessResult. A malformed
 * answer ends the call with the XmlPullParserException itself (ErrorLocalization shows it as no
 * connection).
 */
public final class XmlConverterFactory extends Converter.Factory {

    public static XmlConverterFactory create() {
        return new XmlConverterFactory();
    }

    private XmlConverterFactory() {
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Compared by identity, so subclasses are not matched; returning null lets Retrofit ask
        // the next converter factory.
        if (type == ProcessResult.class || type == ProcessQueueResult.class) {
            return new ResultConverter(type == ProcessResult.class);
        }
        return null;
    }

    private static final class ResultConverter implements Converter<ResponseBody, ProcessQueueResult> {
        private final boolean processResult;

        ResultConverter(boolean processResult) {
            this.processResult = processResult;
        }

        @Override
        public ProcessQueueResult convert(ResponseBody body) throws IOException {
            try {
                return ProcessQueueResult.parse(processResult ? new ProcessResult() : new ProcessQueueResult(),
                        body.charStream());
            } catch (XmlPullParserException e) {
                // sneakyThrow rethrows the checked XmlPullParserException unchanged even though
                // convert only declares IOException; the throw keyword only satisfies the
                // compiler, since the call never returns.
                throw XmlConverterFactory.<RuntimeException>sneakyThrow(e);
            } finally {
                // Closed in finally so the body's stream is released on success and on any
                // failure.
                body.close();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable passes through unchecked.
        throw (T) thrown;
    }
}

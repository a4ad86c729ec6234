/*
 * Builds the XML body of an image processing request: buildProcessCall numbers the input images
 * and the method chain and wraps them with owner, language, result size and a fixed quality.
 * Method classes use encodeBase64Param and formatParam to build the key=value; strings that go
 * inside each params element.
 */
package com.norvenia.photo.opeapi;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.norvenia.photo.opeapi.methods.AnimationAvailableMethod;
import com.norvenia.photo.opeapi.methods.BaseMethod;
import com.norvenia.photo.opeapi.methods.WhiteMark;
import com.norvenia.photolab.utils.Utils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class XmlBuilder {

    /**
     * Emits one image_url element per model, numbered from 1 in array order; a null model or a
     * null or empty URI throws NullPointerException naming the index, and nothing is returned.
     */
    private static String buildImagesXml(ImageProcessModel[] imageUris) {
        StringBuilder sb = new StringBuilder(250);
        for (int i = 0; i < imageUris.length; i++) {
            ImageProcessModel model = imageUris[i];
            if(model == null) {
                throw new NullPointerException("images[" + i + "] is null");
            }
            Uri uri = model.imageUri == null ? null : model.imageUri.uri;
            if(Uri.EMPTY.equals(uri) || uri == null) {
                throw new NullPointerException("imageUri[" + i + "] is null");
            }
            sb.append("<image_url order=\"").append(i + 1).append('"');
            if(model.rect != null) {
                // The rect goes through Utils.clampRect before its coordinates are written in
                // left, top, right, bottom order.
                Utils.clampRect(model.rect);
                sb.append(" rectf=\"(")
                        .append(model.rect.left).append(", ")
                        .append(model.rect.top).append(", ")
                        .append(model.rect.right).append(", ")
                        .append(model.rect.bottom).append(")\"");
            }
            // Null or zero rotation and zero flip are left out, so rotation 90 with flip 0 writes
            // only order="1" rotation="90".
            if (model.rotation != null && 0 != model.rotation) {
                sb.append(" rotation=\"").append(model.rotation).append('"');
            }
            if (0 != model.flip) {
                sb.append(" flip=\"").append(model.flip).append('"');
            }
            sb.append('>').append(uri.toString()).append("</image_url>\n");
        }
        return sb.toString();
    }

    private static String buildMethodsXml(Collection<BaseMethod> methods) {
        StringBuilder sb = new StringBuilder(250);
        int i = 1;
        for (BaseMethod method : methods) {
            sb.append("<method order=\"").append(i++).append("\">\n")
                    .append(method.toXml())
                    .append("</method>\n");
        }
        return sb.toString();
    }

    public static String buildProcessCall(ImageProcessModel[] imageUris, BaseMethod baseMethod,
                                          int resultSize, String path, String lang,
                                          String text, String mainImageParams) {
        List<BaseMethod> methods = new LinkedList<>();
        methods.add(baseMethod);
        // With non-empty text the base method must be an AnimationAvailableMethod or the cast
        // throws ClassCastException; a non-animated one gets a WhiteMark chained second.
        if (!TextUtils.isEmpty(text) && !((AnimationAvailableMethod) baseMethod).animated) {
            methods.add(new WhiteMark(text));
        }

        // mainImageParams follows the image elements directly, quality is fixed at 80, and
        // Locale.US keeps the numbers in ASCII digits.
        return String.format(Locale.US, "<image_process_call>\n"
                        + "<owner>%s</owner>" + "<lang>%s</lang>\n"
                        + "%s" + "<result_size>%d</result_size>\n"
                        + "<result_quality>%d</result_quality>\n"
                        + "<methods_list>\n"
                        + "%s"
                        + "</methods_list>\n"
                        + "<template_watermark>0</template_watermark>\n"
                        + "<abort_methods_chain_on_error>1</abort_methods_chain_on_error>\n"
                        + "</image_process_call>",
                path, lang, buildImagesXml(imageUris) + (mainImageParams != null ? mainImageParams : ""), resultSize, 80, buildMethodsXml(methods)
        );
    }

    public static String encodeBase64Param(String key, String value) {
        // Encodes the value's default-charset bytes as Base64 without line breaks or '=' padding;
        // key text with value hi gives text=aGk;.
        return key + "=" + Base64.encodeToString(value.getBytes(), Base64.NO_WRAP + Base64.NO_PADDING) + ";";
    }

    public static String formatParam(String key, Object value) {
        // String.valueOf writes null as "null"; formatParam("animation", true) returns
        // animation=true;.
        return key + "=" + String.valueOf(value) + ";";
    }
}

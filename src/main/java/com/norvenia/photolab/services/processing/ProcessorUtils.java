/*
 * Static helpers for image processing that share no state. They fill in missing input rotations,
 * tell whether a template needs face detection, digest the app's first signing certificate, pick
 * the largest content side in pixels, and start one RemoteRecentCheckerService run per input
 * image.
 */
package com.norvenia.photolab.services.processing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.norvenia.aiportraits.R;
import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.services.RemoteRecentCheckerService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.lang.reflect.Method;
import java.security.MessageDigest;

public class ProcessorUtils {

    /**
     * Each model with a null rotation takes the rotation of the first earlier model with an equal
     * sourceImage, or 0 if there is none. Earlier models are already filled, so the copied value
     * is never null. A lone model keeps a null rotation. Example: sources [A, A, B] with rotations
     * [90, null, null] end as [90, 90, 0].
     */
    static void linkDuplicateModels(ImageProcessModel[] models) {
        if(models.length > 1) {
            for(int i = 0; i < models.length; i++) {
                ImageProcessModel model = models[i];
                if(model.rotation == null) {
                    for(int j = 0; j < i; j++) {
                        ImageProcessModel model2 = models[j];
                        if(model.sourceImage.equals(model2.sourceImage)) {
                            model.rotation = model2.rotation;
                            break;
                        }
                    }
                    if(model.rotation == null) {
                        model.rotation = 0;
                    }
                }
            }
        }
    }

    /**
     * A composition needs face detection if any of its steps asks for it, and not if it has no
     * steps. Other templates use their own flag.
     */
    static boolean hasFaceDetection(TemplateModel templateModel) {
        if(templateModel instanceof CompositionModel) {
            for(CompositionStep step : ((CompositionModel) templateModel).templateModels) {
                if(step.faceDetection) {
                    return true;
                }
            }
            return false;
        }
        return templateModel.faceDetection;
    }

    /**
     * Returns the Base64 text of a SHA digest of the first signature in the package info. The
     * package info is reached through two reflective calls whose method names are stored as
     * Base64. If any step throws, including on an empty signature array, the result is an empty
     * string.
     */
    static String getAppSignature(Context context) {
        String signature = "";
        try {
            String getPackageManager = new String(Base64.decode("Z2V0UGFja2FnZU1hbmFnZXI=", Base64.DEFAULT));
            String getPackageInfo = new String(Base64.decode("Z2V0UGFja2FnZUluZm8=", Base64.DEFAULT));

            Method packageManagerMethod = context.getClass().getMethod(getPackageManager);
            Object packageManagerObject = packageManagerMethod.invoke(context);
            Method packageInfoMethod = packageManagerObject.getClass().getMethod(getPackageInfo, String.class, int.class);
            PackageInfo getSignature = (PackageInfo) packageInfoMethod.invoke(packageManagerObject, context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = getSignature.signatures;
            Signature firstSign = signatures[0];
            MessageDigest messageDigest = MessageDigest.getInstance("SHA");
            messageDigest.update(firstSign.toByteArray());
            // Base64.DEFAULT wraps lines, so the text ends with a newline.
            signature = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signature;
    }

    /**
     * Teaser runs on devices where Utils.useProDemoSize holds get a fixed dimension. Otherwise the
     * result is double the base size (1024 gives 2048), or the default size when the base is zero
     * or negative.
     */
    static int getMaxContentSize(Context context, AnalyticsInfo info) {
        if(info.processingType == AnalyticsEvent.ProcessingType.Teaser && Utils.useProDemoSize(context)) {
            return context.getResources().getDimensionPixelSize(R.dimen.pro_demo_content_max_side_size);
        }

        int maxArCC = Utils.getBaseContentSize(context);
        return maxArCC > 0? (maxArCC << 1): Utils.getDefaultContentSize(context);
    }

    /**
     * Check if the remote service has the similar input file in store
     */
    public static void scheduleRecentChecks(OpeProcessor processor, TemplateModel templateModel, ImageProcessModel[] imageProcessModels, AnalyticsInfo info) {
        try {
            // Connectivity is checked before each image, and images are skipped while offline. A
            // failure for one image is logged and the loop moves on.
            AnalyticsInfo recentInfo = AnalyticsInfo.create(templateModel, info.processingType);
            for (ImageProcessModel imageProcessModel : imageProcessModels) {
                if (Utils.isOnline(processor)) {
                    try {
                        Intent intent = RemoteRecentCheckerService.createIntent(processor, imageProcessModel.sourceImage.uri, recentInfo);
                        Utils.startServiceSafely(processor.getBaseContext(), intent);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        AnalyticsUtils.logException(throwable, processor);
                    }
                }
            }
        } catch (Throwable throwable) {
            AnalyticsUtils.logException(throwable, processor);
            throwable.printStackTrace();
        }
    }
}

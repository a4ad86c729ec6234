import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Rewrites an AAR built on the old support library so that it refers to AndroidX (what Android's build does with
 * jetifier): the Facebook SDK parts served at 4.41.0 take support-library fragments, the app passes AndroidX ones.
 * Usage: java -cp JETIFIER Jetify.java IN.aar OUT.aar [IN.aar OUT.aar ...]
 */
public class Jetify {
    public static void main(String[] args) {
        Processor processor = Processor.Companion.createProcessor3(
                ConfigParser.INSTANCE.loadDefaultConfig(), false, false, false, false, false, null);
        Set<FileMapping> mappings = new LinkedHashSet<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            mappings.add(new FileMapping(new File(args[i]), new File(args[i + 1])));
        }
        processor.transform(mappings, false);
    }
}

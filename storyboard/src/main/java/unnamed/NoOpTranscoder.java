/*
 * Implements Glide's ResourceTranscoder by returning its input and ignoring the options.
 * getInstance hands out the static instance, though the implicit public constructor still allows
 * others.
 */
package unnamed;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

/**
 * Returns every resource unchanged; one stateless shared instance serves all callers.
 */
public class NoOpTranscoder implements ResourceTranscoder {
    public static final NoOpTranscoder instance = new NoOpTranscoder();

    public static ResourceTranscoder getInstance() {
        return instance;
    }

    @Override
    public Resource transcode(Resource resource, Options config) {
        return resource;
    }
}

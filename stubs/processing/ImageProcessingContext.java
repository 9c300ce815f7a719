// Stand-in for the image-processing library's context type, which RemoveBackgroundViewModel takes
// as an optional argument and never reads. The model it would hold cannot be had (see
// segmentation.ImageSegmenter), so it holds nothing.
package processing;

public final class ImageProcessingContext {
}

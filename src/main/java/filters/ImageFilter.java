package filters;

import android.graphics.ColorMatrix;

/**
 * The colour filters of the studio. Each is a 4x5 colour matrix over R, G, B, A (offsets in
 * 0..255); alpha is left as it is, so transparent parts of a sticker stay transparent.
 */
public enum ImageFilter {
    GRAYSCALE(new float[]{
            0.299f, 0.587f, 0.114f, 0, 0,
            0.299f, 0.587f, 0.114f, 0, 0,
            0.299f, 0.587f, 0.114f, 0, 0,
            0, 0, 0, 1, 0}),
    SEPIA(new float[]{
            0.393f, 0.769f, 0.189f, 0, 0,
            0.349f, 0.686f, 0.168f, 0, 0,
            0.272f, 0.534f, 0.131f, 0, 0,
            0, 0, 0, 1, 0}),
    WARM(new float[]{
            1.15f, 0, 0, 0, 10,
            0, 1.05f, 0, 0, 5,
            0, 0, 0.8f, 0, 0,
            0, 0, 0, 1, 0}),
    COOL(new float[]{
            0.8f, 0, 0, 0, 0,
            0, 1.0f, 0, 0, 5,
            0, 0, 1.2f, 0, 15,
            0, 0, 0, 1, 0}),
    // Saturation 1.6 around the luminance weights 0.213, 0.715, 0.072.
    VIVID(new float[]{
            1.4722f, -0.429f, -0.0432f, 0, 0,
            -0.1278f, 1.171f, -0.0432f, 0, 0,
            -0.1278f, -0.429f, 1.5568f, 0, 0,
            0, 0, 0, 1, 0}),
    // Faded and warm, with lifted blacks.
    VINTAGE(new float[]{
            0.75f, 0.15f, 0.1f, 0, 25,
            0.1f, 0.7f, 0.1f, 0, 20,
            0.1f, 0.1f, 0.55f, 0, 15,
            0, 0, 0, 1, 0}),
    // Grayscale with contrast 1.5 around mid-grey.
    NOIR(new float[]{
            0.4485f, 0.8805f, 0.171f, 0, -64,
            0.4485f, 0.8805f, 0.171f, 0, -64,
            0.4485f, 0.8805f, 0.171f, 0, -64,
            0, 0, 0, 1, 0});

    private final float[] matrix;

    ImageFilter(float[] matrix) {
        this.matrix = matrix;
    }

    public ColorMatrix getColorMatrix() {
        return new ColorMatrix(matrix);
    }
}

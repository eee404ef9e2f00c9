package text;

/** Normaliser of recognised text for the layout analysis (MathKgLayout); it holds no state. */
public class TextNormalizer {
}

package cylenia;

/** Options of the layout analysis (MathKgLayout); it has none to set yet. */
public class LayoutOptions {
}

package app.carousel;

/**
 * An entry of CarouselItemDecoration's items list. It holds nothing.
 */
public final class CarouselItem {
}

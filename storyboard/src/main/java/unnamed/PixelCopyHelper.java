package unnamed;

/**
 * The PixelCopy snapshot path (service 30, a new one per request). Nothing asks it for work yet;
 * snapshots take the pixelCopySnapshot setting through the Drawing painter.
 */
public class PixelCopyHelper {
}

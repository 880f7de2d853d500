package unnamed;

/**
 * A part of ServiceContract; it declares nothing.
 */
public interface ServiceComponent {
}

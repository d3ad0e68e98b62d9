package androidx.databinding;

/**
 * The component type DataBindingUtil passes to every binding. The app has no binding adapters,
 * so it declares nothing (a data-binding compiler would generate this interface).
 */
public interface DataBindingComponent {
}

package androidx.databinding;

/**
 * Stands in for the interface the data binding compiler generates for each app. The app declares
 * no instance binding adapters, so it has no methods.
 */
public interface DataBindingComponent {
}

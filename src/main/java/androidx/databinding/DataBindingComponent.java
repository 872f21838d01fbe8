package androidx.databinding;

/**
 * The component interface the data-binding compiler writes for the application module. It holds a
 * getter for each class that declares instance binding adapters; the app declares none, so the
 * interface is empty and the bindings only pass it through.
 */
public interface DataBindingComponent {
}

package androidx.databinding;

/**
 * Stand-in for the DataBindingComponent interface that the Gradle data binding compiler generates
 * for each app: no served artifact holds it, and DataBinderMapperImpl names it in its signatures.
 * This app declares no binding adapters, so the interface stays empty.
 */
public interface DataBindingComponent {
}

/*
 * Stub: stands in for androidx.databinding.DataBindingComponent, which the data binding compiler
 * generates into each app at build time; no Maven artifact carries it. The app declares no
 * binding adapters that need an instance, so, like the generated one would be, it has no getters.
 */
package androidx.databinding;

public interface DataBindingComponent {
}

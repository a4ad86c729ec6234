// Stand-in for Icepick (frankiesardo/icepick, icepick.Bundler), which no registry serves. The generated A$$Icepick
// helpers only declare a (still empty) map of these by field name and hand it to Injector.Helper.
package icepick;

public interface Bundler<T> {
}

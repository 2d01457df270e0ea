/**
 * Stand-in for the module com.e1c.g5i18n, which can't be had: localizable message interfaces whose
 * texts are their default strings.
 */
module com.e1c.g5i18n {
    exports com.e1c.g5.i18n;
}

/**
 * Makes parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.sourceframework.visitor;

import com.e1c.annotations.ParametersAreNonnullByDefault;

/**
 * Marks parameters in this package as non-null unless they are annotated otherwise, for example
 * with Nullable.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.sourceframework;

import com.e1c.annotations.ParametersAreNonnullByDefault;

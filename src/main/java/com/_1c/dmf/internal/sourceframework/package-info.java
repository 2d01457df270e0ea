@ParametersAreNonnullByDefault
package com._1c.dmf.internal.sourceframework;

import com.e1c.annotations.ParametersAreNonnullByDefault;

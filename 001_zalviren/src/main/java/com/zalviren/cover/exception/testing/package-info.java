/**
 * Parameters in this package are treated as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.exception.testing;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
package com.zalviren.cover.refactoring.recipes;

import javax.annotation.ParametersAreNonnullByDefault;

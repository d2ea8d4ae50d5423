/* Stand-in for Glide's module interface under the renamed name the code implements: a module adjusts the builder. */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}

package com.galsavel.app.ui

import com.galsavel.app.data.Contact

// Stand-ins for members that the leads and dashboard screens call and that other areas write. Each area
// deletes its entries here when its own lands.

// AI assistant and coach.
fun MainViewModel.openAskCoach() = Unit
fun MainViewModel.loadSecondChance() = Unit
fun MainViewModel.prefetchFocus() = Unit


// Replacement for the network library that the app calls (not served by any registry): the
// request priority the screens pass.
package common

enum class Priority { MEDIUM }

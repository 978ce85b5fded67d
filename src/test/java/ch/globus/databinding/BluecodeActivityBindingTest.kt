/*
 * Checks the generated view binding for the bluecode activity layout under Robolectric. Inflating
 * it attaches its root to the given parent and exposes the fragment container by its id. Binding a
 * view tree that lacks the container fails with a message that names the missing id.
 */
package ch.globus.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import ch.globus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BluecodeActivityBindingTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun inflatesTheLayoutWithItsFragmentContainer() {
        val parent = FrameLayout(context)
        // Passing true attaches the inflated root to the parent, so it becomes the parent's first
        // and only child, which the next assertion relies on.
        val binding = BluecodeActivityBinding.inflate(LayoutInflater.from(context), parent, true)
        assertSame(binding.root, parent.getChildAt(0))
        assertEquals(R.id.bluecode, binding.bluecode.id)
        assertSame(binding.root, binding.bluecode.parent)
    }

    @Test
    fun bindingALayoutWithoutTheContainerNamesTheMissingId() {
        // An empty ConstraintLayout has no child with that id, so bind reports the id by its full
        // resource name.
        val error = assertThrows(NullPointerException::class.java) { BluecodeActivityBinding.bind(ConstraintLayout(context)) }
        assertEquals("Missing required view with ID: ch.globus:id/bluecode", error.message)
    }
}

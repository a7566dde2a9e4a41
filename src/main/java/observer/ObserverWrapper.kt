package observer

import androidx.lifecycle.Observer
import com.galdalio.clash.net.http.HttpStatus

/** Hands the statuses of a view model on to [delegate] (index 6: the WeChat pay-status poll). */
class ObserverWrapper(index: Int, private val delegate: Observer<HttpStatus>) : Observer<HttpStatus> {

    override fun onChanged(value: HttpStatus) = delegate.onChanged(value)
}

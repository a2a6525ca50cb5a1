// Android's part of notes: jQuery's taphold event (a touch held for 750 ms without moving), added once the page,
// and with it jQuery, has loaded; and re-selecting the selection so that the copy action mode takes it.
document.addEventListener('DOMContentLoaded', function() {
	if (!window.jQuery)
		return;
	jQuery.fn.taphold = function(handler) {
		return this.each(function() {
			var timer = null;
			jQuery(this).on('touchstart', function(event) {
				timer = setTimeout(function() { handler(event); }, 750);
			}).on('touchend touchmove touchcancel', function() {
				clearTimeout(timer);
			});
		});
	};
});

function deselectThenSelect() {
	var selection = window.getSelection();
	if (selection.rangeCount === 0)
		return;
	var range = selection.getRangeAt(0);
	selection.removeAllRanges();
	selection.addRange(range);
}

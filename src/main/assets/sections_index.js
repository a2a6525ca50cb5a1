// Reports the section in view: alert('{"sectionindex":"pageN"}') for the last <a id="pageN"> scrolled past.
var lastSectionIndex = null;

function pageScrollListener() {
	window.onscroll = reportSectionIndex;
}

function reportSectionIndex() {
	var anchors = document.querySelectorAll('a[id^="page"]');
	var section = null;
	for (var i = 0; i < anchors.length; i++) {
		if (anchors[i].getBoundingClientRect().top > 1)
			break;
		section = anchors[i].id;
	}
	if (section !== null && section !== lastSectionIndex) {
		lastSectionIndex = section;
		alert('{"sectionindex":"' + section + '"}');
	}
}

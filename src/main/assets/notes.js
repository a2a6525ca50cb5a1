// Notes in a topic's page: reports the selection to the app and draws, recolours and removes note highlights.
// A highlight is a link note://edit?noteid=<id> (the app opens the note) with the anchor id note-<id>.

var noteColors = { pink: '#ffc0cb', green: '#b6f2b6', yellow: '#ffff99' };

// The selected text, cut to max characters, and the selection's full length (the app alerts it as JSON).
function getHTMLOfSelection(max) {
	var text = window.getSelection().toString();
	return { text: text.substring(0, max), length: text.length };
}

// Marks length characters from the first place where the page's text reads start.
function androidHighlight(id, start, length, color) {
	var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
	var node;
	while ((node = walker.nextNode())) {
		var at = node.nodeValue.indexOf(start);
		if (at < 0 || node.parentNode.className === 'note')
			continue;
		var range = document.createRange();
		range.setStart(node, at);
		range.setEnd(node, Math.min(node.nodeValue.length, at + length));
		var mark = document.createElement('a');
		mark.className = 'note';
		mark.id = 'note-' + id;
		mark.href = 'note://edit?noteid=' + id;
		mark.style.color = 'inherit';
		mark.style.textDecoration = 'none';
		range.surroundContents(mark);
		androidChangeColor(id, color);
		return;
	}
}

function androidChangeColor(id, color) {
	var mark = document.getElementById('note-' + id);
	if (mark)
		mark.style.backgroundColor = noteColors[color];
}

function androidUnHighlight(id) {
	var mark = document.getElementById('note-' + id);
	if (!mark)
		return;
	while (mark.firstChild)
		mark.parentNode.insertBefore(mark.firstChild, mark);
	mark.parentNode.removeChild(mark);
}

function unHighlightAllNotes() {
	var marks = document.querySelectorAll('a.note');
	for (var i = 0; i < marks.length; i++)
		androidUnHighlight(marks[i].id.substring(5));
}

// notes: a JSON array of {id, startLocation, length, note, color}
function listNotes(notes) {
	var list = JSON.parse(notes);
	for (var i = 0; i < list.length; i++)
		androidHighlight(list[i].id, list[i].startLocation, list[i].length, list[i].color);
}

// Minimal Markdown renderer for the note preview. The app calls loadMarkdown(text) once the page
// has loaded and again on every change; links are opened by the app's WebViewClient.
function escapeHtml(s) {
    return s.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
}

function renderInline(s) {
    var codes = [];
    s = escapeHtml(s).replace(/`([^`]+)`/g, function (m, c) {
        codes.push(c);
        return '\u0000' + (codes.length - 1) + '\u0000';
    });
    s = s.replace(/!\[([^\]]*)\]\(([^)\s]+)[^)]*\)/g, '<img alt="$1" src="$2">')
        .replace(/\[([^\]]+)\]\(([^)\s]+)[^)]*\)/g, '<a href="$2">$1</a>')
        .replace(/\*\*([^*]+)\*\*|__([^_]+)__/g, function (m, a, b) { return '<strong>' + (a || b) + '</strong>'; })
        .replace(/\*([^*]+)\*|\b_([^_]+)_\b/g, function (m, a, b) { return '<em>' + (a || b) + '</em>'; })
        .replace(/~~([^~]+)~~/g, '<del>$1</del>');
    return s.replace(/\u0000(\d+)\u0000/g, function (m, i) { return '<code>' + codes[i] + '</code>'; });
}

function splitRow(line) {
    return line.trim().replace(/^\|/, '').replace(/\|$/, '').split('|');
}

function renderMarkdown(md) {
    var lines = md.replace(/\r\n?/g, '\n').split('\n');
    var out = [], para = [], list = null, i = 0, m;
    function flushPara() {
        if (para.length) out.push('<p>' + para.map(renderInline).join('<br>') + '</p>');
        para = [];
    }
    function closeList() {
        if (list) out.push('</' + list + '>');
        list = null;
    }
    while (i < lines.length) {
        var line = lines[i];
        if (/^\s*```/.test(line)) {
            flushPara(); closeList();
            var code = [];
            for (i++; i < lines.length && !/^\s*```/.test(lines[i]); i++) code.push(lines[i]);
            out.push('<pre><code>' + escapeHtml(code.join('\n')) + '</code></pre>');
        } else if (/^\s*$/.test(line)) {
            flushPara(); closeList();
        } else if ((m = /^(#{1,6})\s+(.*)$/.exec(line))) {
            flushPara(); closeList();
            out.push('<h' + m[1].length + '>' + renderInline(m[2]) + '</h' + m[1].length + '>');
        } else if (/^\s*([-*_])(\s*\1){2,}\s*$/.test(line)) {
            flushPara(); closeList();
            out.push('<hr>');
        } else if ((m = /^\s*>\s?(.*)$/.exec(line))) {
            flushPara(); closeList();
            out.push('<blockquote>' + renderInline(m[1]) + '</blockquote>');
        } else if (/\|/.test(line) && i + 1 < lines.length && /^\s*\|?\s*:?-+:?\s*(\|\s*:?-+:?\s*)*\|?\s*$/.test(lines[i + 1])) {
            flushPara(); closeList();
            var t = '<table><tr>' + splitRow(line).map(function (c) { return '<th>' + renderInline(c.trim()) + '</th>'; }).join('') + '</tr>';
            for (i += 2; i < lines.length && /\|/.test(lines[i]); i++) {
                t += '<tr>' + splitRow(lines[i]).map(function (c) { return '<td>' + renderInline(c.trim()) + '</td>'; }).join('') + '</tr>';
            }
            out.push(t + '</table>');
            continue;
        } else if ((m = /^\s*(?:([-*+])|(\d+)[.)])\s+(.*)$/.exec(line))) {
            flushPara();
            var type = m[1] ? 'ul' : 'ol';
            if (list !== type) { closeList(); out.push('<' + type + '>'); list = type; }
            var text = m[3], task = /^\[([ xX])\]\s+(.*)$/.exec(text);
            if (task) {
                out.push('<li class="task"><input type="checkbox" disabled' + (task[1] === ' ' ? '' : ' checked') + '> ' + renderInline(task[2]) + '</li>');
            } else {
                out.push('<li>' + renderInline(text) + '</li>');
            }
        } else {
            closeList();
            para.push(line);
        }
        i++;
    }
    flushPara(); closeList();
    return out.join('\n');
}

function loadMarkdown(md) {
    document.getElementById('content').innerHTML = renderMarkdown(md || '');
}

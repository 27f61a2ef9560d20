-- One row per cell of a stored category: texts (cell_key null), attributes and extra values (cell_no -1).
CREATE TABLE IF NOT EXISTS category_cells (
	record_id INT NOT NULL,
	row_no INT NOT NULL,
	item_no INT NOT NULL,
	cell_no INT NOT NULL,
	cell_key VARCHAR(255),
	cell_text VARCHAR(4000)
);

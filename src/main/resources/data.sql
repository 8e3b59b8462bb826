INSERT INTO business_unit (code) VALUES ('OMDS'), ('CABS') ON CONFLICT (code) DO NOTHING;
